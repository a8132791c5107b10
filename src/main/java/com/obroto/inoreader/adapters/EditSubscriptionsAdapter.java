/*
 * Shows a drag-reorderable list of subscriptions, tags, active searches and folders, where each
 * row has an upper layer that slides left to reveal a delete or unsubscribe button beneath it. The
 * adapter-wide itemOpened and each holder's opened field track the slid-open row, and
 * notifyDataSetChanged_ clears itemOpened and rebinds every row, which slides open rows shut.
 * While a row is open, a tap on a row layer or a remove icon only closes it. The revealed button
 * needs a network connection and asks for confirmation, then sends an unsubscribe or folder-delete
 * request and drops the item from the list. Tapping a folder row opens a nested
 * EditSubscriptionsFragment for that folder.
 */
package com.obroto.inoreader.adapters;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.dragdroplist.DragItemAdapter;
import com.obroto.inoreader.fragments.EditSubscriptionsFragment;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class EditSubscriptionsAdapter extends DragItemAdapter<Pair<Long, InoTagSubscription>, EditSubscriptionsAdapter.ViewHolder> {

    /**
     * Resource id of the row layout, inflated for every new holder.
     */
    private int mLayoutId;
    /**
     * View id passed to the base ViewHolder as the drag grab handle.
     */
    private int mGrabHandleId;
    private FragmentActivity mActivity;

    /**
     * Set to true only after a feed is unsubscribed; deleting a tag or folder leaves it unchanged.
     */
    public boolean itemDeleted = false;

    /**
     * List position of the row that is slid open, or -1 when none is open; reset to -1 by every
     * notifyDataSetChanged_ call and by every rebind of a slid row.
     */
    public int itemOpened = -1;


    /**
     * Item ids come from each Pair's first value (see getItemId), so stable ids are switched on
     * before the list is installed; RecyclerView rejects setHasStableIds once observers are
     * registered.
     */
    public EditSubscriptionsAdapter(ArrayList<Pair<Long, InoTagSubscription>> list, int layoutId, int grabHandleId, boolean dragOnLongPress, FragmentActivity activity) {
        super(dragOnLongPress);
        mActivity = activity;
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        setHasStableIds(true);
        setItemList(list);
    }

    /**
     * The full rebind closes any open row through onBindViewHolder, and itemOpened is then cleared
     * so the next tap is treated as a normal tap.
     */
    public void notifyDataSetChanged_() {
        super.notifyDataSetChanged();
        itemOpened = -1;
    }

    @Override
    public EditSubscriptionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new EditSubscriptionsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EditSubscriptionsAdapter.ViewHolder holder, final int position) {
        // The base class binds first; the rest of this method then overwrites the row's content
        // and listeners.
        super.onBindViewHolder(holder, position);
        // The holder keeps its position so onItemClicked can find its list entry.
        holder.position = position;

        // Moving the button to child index 0 makes it draw first, so the sliding up_layer stays on
        // top of it.
        ViewGroup parent = ((ViewGroup) holder.mButton.getParent());
        if (parent != null) {
            parent.removeView(holder.mButton);
            parent.addView(holder.mButton, 0);
        }

        final InoTagSubscription its = mItemList.get(position).second;

        String text = its.title;
        // Shows the count, or the limit plus "+" once the count reaches the limit, followed by the
        // uppercased unread label. With a limit of "1000", 42 shows as "42" and 1500 as "1000+".
        // parseInt throws if the limit string is not numeric.
        String text2 = "" + (its.unread_cnt < Integer.parseInt(InoReaderApp.dataManager.userInfo.unreadCountLimit) ? its.unread_cnt : InoReaderApp.dataManager.userInfo.unreadCountLimit + "+ ") + " " + mActivity.getResources().getString(R.string.helpkey_unread_articles).toUpperCase();

        holder.itemView.setTag(text);

        holder.mText.setText(text);
        holder.mSubText.setText(text2);

        // The image is drawn at 20% opacity while the alphabetical sort setting is on.
        holder.mImage.setAlpha(InoReaderApp.settings.GetSortAlphabetically() ? 0.2f : 1.0f);
        holder.mImage.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        holder.mImageSubscription.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        holder.mText.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        holder.mSubText.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        holder.mLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        holder.mButton.setBackgroundColor(Colors.LOGOUT_COLOR);
        holder.mButtonText.setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        // Ids starting with "feed/" get the Delete label; every other kind gets the Unsubscribe
        // label.
        holder.mButtonText.setText(its.id.startsWith("feed/") ?
                        mActivity.getResources().getString(R.string.button_Delete) :
                        mActivity.getResources().getString(R.string.menu_item_main_unsubscribe)
        );

        // For feed rows, a feed placeholder icon is set first, and then the image loader is given
        // the row's image view.
        if (its.id.startsWith("feed/")) {
            holder.mLayout.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            holder.mImageSubscription.setImageResource(R.drawable.ic_action_feed);
            InoReaderApp.dataManager.imageLoader.DisplayImage(its, holder.mImageSubscription);
        } else {
            // Any type other than "tag" or "active_search" gets the folder icon.
            if (its.type.equals("tag")) {
                holder.mLayout.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                holder.mImageSubscription.setImageResource(R.drawable.ud_library_tags_icon);
            } else if (its.type.equals("active_search")) {
                holder.mLayout.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                holder.mImageSubscription.setImageResource(R.drawable.ud_library_active_search_icon);
            } else {
                // folder
                holder.mLayout.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                holder.mImageSubscription.setImageResource(R.drawable.ud_folder_icon);
            }
        }

        // A recycled or rebound row may still be slid left. If this holder was the open one at
        // this same position, it animates back to 0 over 200 ms; otherwise it snaps to 0. Either
        // way the open state is cleared.
        if (holder.mLayout.getX() < 0) {
            ValueAnimator vAnim;
            if (holder.opened == position) {
                vAnim = ValueAnimator.ofInt((int) holder.mLayout.getX(), 0).setDuration(200);
                vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(@NonNull final ValueAnimator animator) {
                        Integer value = (Integer) animator.getAnimatedValue();
                        holder.mLayout.setX(value);
                    }
                });
                vAnim.addListener(new ValueAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(@NonNull final Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(@NonNull final Animator animator) {
                        // Both end and cancel snap the layer to 0 and hide the button, so the row
                        // is never left half-open.
                        holder.mLayout.setX(0.0f);
                        holder.mButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(@NonNull final Animator animator) {
                        holder.mLayout.setX(0.0f);
                        holder.mButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(@NonNull final Animator animator) {

                    }
                });

                AnimatorSet animSet = new AnimatorSet();
                animSet.play(vAnim);
                animSet.setInterpolator(new DecelerateInterpolator());
                animSet.start();
            } else {
                holder.mLayout.setX(0.0f);
                holder.mButton.setVisibility(View.GONE);
            }

            itemOpened = -1;
        } else {
            // The row is already closed, so only the button is hidden.
            holder.mButton.setVisibility(View.GONE);
        }

        // Default state is not opened
        holder.opened = -1;

        // Handlers
        holder.mLayout.setOnClickListener(new View.OnClickListener() {
            // A tap on the row layer first closes any open row and stops there; only when no row
            // is open does a folder row navigate.
            @Override
            public void onClick(final View v) {
                Log.i("INOREADER", "Layout clicked: " + position + "[" + itemOpened + "]");

                // The button is restored to index 0 so it stays under the layer.
                ViewGroup parent = ((ViewGroup) holder.mButton.getParent());
                if (parent != null) {
                    parent.removeView(holder.mButton);
                    parent.addView(holder.mButton, 0);
                }

                // The rebind closes the open row; the tap is swallowed, so no navigation happens.
                if (itemOpened != -1) {
                    notifyDataSetChanged_();
                    return;
                }

                // Only "folder" rows navigate. The new fragment replaces the content of
                // edit_subscriptions_frame with a slide-in animation.
                if (mItemList.get(position).second.type.equals("folder")) {
                    EditSubscriptionsFragment fragment = new EditSubscriptionsFragment();
                    fragment.folder_id = mItemList.get(position).second.id;

                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                    transaction.replace(R.id.edit_subscriptions_frame, fragment).commit();
                }
            }
        });

        // The remove icon toggles the row between closed and slid open, unless another row is
        // already open.
        holder.mImageRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                Log.i("INOREADER", "Image delete clicked: " + position + "[" + itemOpened + "]{" + holder.mLayout.getX() + "}");

                // Some row is open, so it is closed by a full rebind and nothing else happens.
                if (itemOpened != -1) {
                    notifyDataSetChanged_();
                    return;
                }

                ValueAnimator vAnim;

                int valueStart = 0;
                int valueEnd;

                // A row already slid left animates back to 0 and clears both open markers.
                // Otherwise the row slides to -100 dp: at density 2.0 that is -200 px, and at
                // density 3.0 it is -300 px. It is recorded as open, and the button is shown
                // before the move so it appears as the layer uncovers it.
                if (holder.mLayout.getX() < 0.0f) {
                    valueStart = (int) holder.mLayout.getX();
                    valueEnd = 0;

                    itemOpened = -1;
                    holder.opened = -1;
                } else {
                    DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
                    valueEnd = (int) (-100 * displayMetrics.density);

                    itemOpened = position;
                    holder.opened = position;

                    holder.mButton.setVisibility(View.VISIBLE);
                }
                holder.mLayout.setVisibility(View.VISIBLE);

                // The values are whole pixels; each update moves the layer's X to the current
                // value.
                vAnim = ValueAnimator.ofInt(valueStart, valueEnd).setDuration(200);
                vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(@NonNull final ValueAnimator animator) {
                        Integer value = (Integer) animator.getAnimatedValue();
                        holder.mLayout.setX(value);
                    }
                });
                vAnim.addListener(new ValueAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(@NonNull final Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(@NonNull final Animator animator) {
                        // On end, X is set exactly to valueEnd. The button is hidden only when the
                        // row ended closed (X >= 0), so an opened row keeps it visible.
                        holder.mLayout.setX(valueEnd);

                        if (holder.mLayout.getX() >= 0.0f) {
                            holder.mButton.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(@NonNull final Animator animator) {
                        // A cancelled slide always snaps to closed and hides the button, whichever
                        // way it was going.
                        holder.mLayout.setX(0.0f);
                        holder.mButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(@NonNull final Animator animator) {

                    }
                });

                AnimatorSet animSet = new AnimatorSet();
                animSet.play(vAnim);
                animSet.setInterpolator(new DecelerateInterpolator());
                animSet.start();
            }
        });

        // The revealed button removes the item after the user confirms; with no network connection
        // it shows a red toast for 3000 ms and stops.
        holder.mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INOREADER", "Button clicked: " + position);

                if (!InoReaderApp.isOnline()) {
                    InoToast.show(mActivity,
                            mActivity.getResources().getString(R.string.articles_available_online_mode),
                            Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                            Colors.TOAST_COLOR_RED[Colors.currentTheme],
                            3000);
                    return;
                }

                // Feeds are unsubscribed with ac=unsubscribe and s set to the feed's url. Any
                // exception in this path is caught and ignored, which leaves the list unchanged if
                // it happens before the removal.
                if (its.id.startsWith("feed/")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, Colors.dialog_theme[Colors.currentTheme]);
                    builder.setTitle(its.title);
                    builder.setMessage(mActivity.getResources().getString(R.string.folder_unsubscribe_question));

                    String positiveText = mActivity.getResources().getString(R.string.button_Yes);
                    builder.setPositiveButton(positiveText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        List<NameValuePair> pairs = new ArrayList<>();
                                        pairs.add(new NameValuePair("ac", "unsubscribe"));
                                        pairs.add(new NameValuePair("s", its.url));

                                        MessageToServer.SendEditSubscriptionToServer(pairs, "");

                                        // Removes the entry at the position captured when this row
                                        // was bound, then rebinds all rows, which also clears
                                        // itemOpened.
                                        mItemList.remove(position);
                                        notifyDataSetChanged_();

                                        itemDeleted = true;

                                    } catch (Exception ex) {

                                    }
                                }

                            });
                    String negativeText = mActivity.getResources().getString(R.string.button_No);
                    // The No button does nothing beyond the dialog's own dismissal.
                    builder.setNegativeButton(negativeText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.show();
                } else {
                    // Tags, folders and active searches are deleted by label. The question text
                    // ends with the title in quotes followed by the item's type.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, Colors.dialog_theme[Colors.currentTheme]);
                    builder.setTitle(mActivity.getResources().getString(R.string.main_delete));
                    builder.setMessage(mActivity.getResources().getString(R.string.main_delete_folder_question) + " \"" + its.title + "\" " + mItemList.get(position).second.type + " ?");

                    String positiveText = mActivity.getResources().getString(R.string.button_Yes);
                    builder.setPositiveButton(positiveText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    List<NameValuePair> pairs = new ArrayList<>();

                                    // The label stream is built from the title, so a title of
                                    // "News" is sent as "user/-/label/News". This path has no
                                    // try/catch and does not set itemDeleted.
                                    pairs.add(new NameValuePair("s", "user/-/label/" + its.title));
                                    MessageToServer.SendDeleteFolderToServer(pairs, "");
                                    mItemList.remove(position);
                                    notifyDataSetChanged_();
                                }

                            });
                    String negativeText = mActivity.getResources().getString(R.string.button_No);
                    builder.setNegativeButton(negativeText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The Pair's first value is the stable id, so each value must be unique within the list
        // for RecyclerView to match rows across changes.
        return mItemList.get(position).first;
    }

    /**
     * Looks up each row's views once. mLayout (up_layer) is the part that slides, and mButton is
     * the action revealed beneath it.
     */
    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public RelativeLayout mParent;
        public RelativeLayout mLayout;
        public ImageView mImage;
        public ImageView mImageSubscription;
        public TextView mText;
        public TextView mSubText;
        public ImageView mImageRemove;
        public LinearLayout mLine;
        public LinearLayout mButton;
        public TextView mButtonText;

        /**
         * Set on every bind and read by onItemClicked.
         */
        public int position;
        // position of the item whose delete button is shown, -1 if none
        public int opened = -1;

        public ViewHolder(final View itemView) {
            // The grab handle id is handed to the base holder for dragging.
            super(itemView, mGrabHandleId);

            mParent = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            mLayout = (RelativeLayout) itemView.findViewById(R.id.up_layer);
            mImage = (ImageView) itemView.findViewById(R.id.image);
            mImageSubscription = (ImageView) itemView.findViewById(R.id.image_subscription);
            mText = (TextView) itemView.findViewById(R.id.text);
            mSubText = (TextView) itemView.findViewById(R.id.text_unread);
            mImageRemove = (ImageView) itemView.findViewById(R.id.image_remove);
            mLine = (LinearLayout) itemView.findViewById(R.id.ll_line);
            mButton = (LinearLayout) itemView.findViewById(R.id.button);
            mButtonText = (TextView) itemView.findViewById(R.id.button_text);

        }


        @Override
        public void onItemClicked(View view) {
            Log.i("INOREADER", "Item clicked: " + position);

            if (itemOpened != -1) {
                notifyDataSetChanged_();
            }

            if (mItemList.get(position).second.type.equals("folder")) {
                EditSubscriptionsFragment fragment = new EditSubscriptionsFragment();
                fragment.folder_id = mItemList.get(position).second.id;

                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(R.id.edit_subscriptions_frame, fragment).commit();
            }
        }

        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }
    }
}
