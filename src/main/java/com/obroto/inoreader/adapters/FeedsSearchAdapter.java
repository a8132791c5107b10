/*
 * A RecyclerView adapter that shows the entries of the shared data manager's mCategoriesChild
 * list. It holds no copy of that list and reads it again on every count and bind. An entry with a
 * negative visual value is shown as a "no feeds" placeholder sized to the host view. Any other
 * entry is shown as a bordered card with an image, title, reader count and subscribe icon. Taps
 * are passed out by position through OnItemClickListener: a tap on the whole row calls
 * onItemClick, and a tap on the icon calls onItemAddClick.
 */
package com.obroto.inoreader.adapters;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.components.RoundedImageView;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.UIutils;

public class FeedsSearchAdapter extends RecyclerView.Adapter<FeedsSearchAdapter.FeedHolder>  {
    /**
     * Holds the count from the most recent getItemCount call and is written nowhere else.
     */
    int dataSize=0;
    /**
     * Host view whose measured size becomes the placeholder's minimum size. Its measured values
     * stay 0 until it has been laid out.
     */
    private View mView;
    OnItemClickListener listener;

    /**
     * Both callbacks receive the position the row had when it was last bound.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
        void onItemAddClick(int position);
    }

    public FeedsSearchAdapter(View view, OnItemClickListener clickListener) {
        this.mView = view;
        this.listener = clickListener;
    }

    @Override
    public int getItemCount() {
        // The count is read straight from the shared list each time, so the adapter follows
        // changes to that list once it is notified of them.
        dataSize = InoReaderApp.dataManager.mCategoriesChild.size();
        return dataSize;
    }

    @Override
    public FeedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses one layout, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_feed, null);
        return new FeedHolder(view);
    }

    public static class FeedHolder extends RecyclerView.ViewHolder {
        TextView subscribs;
        View view;
        TextView text, textNoFeeds;
        RoundedImageView image;
        ImageView imgPlus;
        RelativeLayout popFrame;

        /**
         * Looks up both the placeholder text and the card frame, because a recycled holder may
         * next be bound as either kind and onBindViewHolder switches their visibility.
         */
        private FeedHolder(View view) {
            super(view);
            this.view = view;
            textNoFeeds = (TextView) view.findViewById(R.id.no_items);
            popFrame = (RelativeLayout) view.findViewById(R.id.pop_frame);
            imgPlus = (ImageView) view.findViewById(R.id.pop_plus);
            image = (RoundedImageView) view.findViewById(R.id.pop_img);
            text = (TextView) view.findViewById(R.id.pop_txt);
            subscribs = (TextView) view.findViewById(R.id.item_subs);
        }
    }

    @Override
    public void onBindViewHolder(final FeedHolder holder, final int position) {
        // Stops a bind when the shared list no longer has this position, for example after it has
        // shrunk. The holder then keeps whatever it showed before.
        if( (position < 0) || (position >= InoReaderApp.dataManager.mCategoriesChild.size()))
            return;

        CategoriesChild mCategorie;
        mCategorie = InoReaderApp.dataManager.mCategoriesChild.get(position);

        // A negative visual value marks the placeholder entry.
        if (mCategorie.visual < 0) {
            // Copying the host view's measured size into minimum width and height lets the
            // placeholder fill the list area.
            int width = mView.getMeasuredWidth();
            int height = mView.getMeasuredHeight();
            holder.popFrame.setVisibility(View.GONE);
            holder.textNoFeeds.setVisibility(View.VISIBLE);
            holder.textNoFeeds.setMinimumWidth(width);
            holder.textNoFeeds.setMinimumHeight(height);
            String no_content = InoReaderApp.context.getResources().getString(R.string.item_no_feeds);
            holder.textNoFeeds.setText(no_content);
            holder.textNoFeeds.setTextSize(12);
            holder.textNoFeeds.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            return;
        }
        // Visibility has to be restored here because a recycled holder may last have shown the
        // placeholder.
        holder.popFrame.setVisibility(View.VISIBLE);
        holder.textNoFeeds.setVisibility(View.GONE);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        // The border is 1dp converted to pixels, and the int cast truncates. For example, a
        // density of 2.0 gives 2 px, and a density of 1.5 gives 1 px.
        shape.setStroke((int) (1 * InoReaderApp.context.getResources().getDisplayMetrics().density), Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        holder.popFrame.setBackground(shape);

        InoReaderApp.dataManager.imageLoader.DisplayCategoriesChild(mCategorie, holder.image);

        holder.text.setText(mCategorie.title);
        holder.text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        holder.subscribs.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        // The abbreviated subscriber count is joined to " READERS" and the whole string is
        // upper-cased, so any letters that come from the abbreviation also become upper case.
        holder.subscribs.setText(UIutils.getIntAbbreviated(mCategorie.subscribers).concat(" READERS").toUpperCase());
        // The subscribed icon appears only when the entry is subscribed and a user is logged in.
        // Otherwise the add icon is shown. Both icons get the same active tint.
        if(mCategorie.subscribedForFeed && InoReaderApp.dataManager.isLogged()) {
            holder.imgPlus.setImageResource(R.drawable.ud_search_feeds_subscribed);
            holder.imgPlus.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        } else {
            holder.imgPlus.setImageResource(R.drawable.ud_add_feed_from_search);
            holder.imgPlus.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        }
        // New listeners are set on every bind and replace those from the holder's previous
        // binding. A null listener turns both taps into no-ops.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onItemClick(position);
            }
        });

        holder.imgPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onItemAddClick(position);
            }
        });
    }
}
