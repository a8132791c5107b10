/*
 * Builds the rows of a subscriptions list from a vector of CategoriesChild entries, turning each
 * entry into either a loading row or a feed row with icon, title, optional description, subscriber
 * count, a subscribe image and a strip of article previews. Preview articles come from a map keyed
 * by "feed/" plus the feed's xmlUrl; when a feed has no stored articles, emptyArticlesCount
 * skeleton placeholders are drawn instead. Tapping a feed row or an article writes selection state
 * into the shared InoReaderApp.dataManager before starting DiveInArticlesActivity or PageActivity,
 * so those screens depend on these fields being set first. Taps on the plus image are passed to
 * OnImagePlusListener by row position, and getTime turns a millisecond timestamp into a short age
 * label.
 */
package com.obroto.inoreader.userlanding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.components.RoundedImageView;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class SubscriptionsAdapter extends BaseAdapter {
    private Activity activity;
    private float screenDensity;
    private Vector<CategoriesChild> data;
    private HashMap<String, Vector<InoFeedArticle>> dictArticles;
    /**
     * Number of skeleton article views added to a feed row that has no stored articles; zero or a
     * negative value adds none.
     */
    private int emptyArticlesCount;
    private LayoutInflater inflater = null;
    private OnImagePlusListener listener;
    /**
     * Per-row view references, overwritten on every getView call; the click handlers read row and
     * article indexes from view tags instead.
     */
    ImageView imgPlus;
    RoundedImageView image;
    TextView text, info, subscribs;
    LinearLayout llArticles, llFeed;

    /**
     * The vector and map are kept by reference, so the click handlers see whatever they hold at
     * tap time, not at row-build time.
     */
    public SubscriptionsAdapter(Activity a, Vector<CategoriesChild> d, HashMap<String, Vector<InoFeedArticle>> articles, int emptyArticlesCount,
                                OnImagePlusListener listener){

        activity = a;
        screenDensity = a.getResources().getDisplayMetrics().density;
        data = d;
        dictArticles = articles;
        this.emptyArticlesCount = emptyArticlesCount;
        this.listener = listener;

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The count includes any loading placeholder entry in the vector.
     */
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the boxed position itself, not the CategoriesChild at that position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Every call inflates a fresh layout and ignores the recycled view vi; any exception thrown
     * while building the row is caught and replaced by the no-articles layout.
     */
    public View getView(final int position, View vi, ViewGroup parent) {

        try {

            // A visual of -101 marks the loading placeholder row
            if (data.get(position).visual == Constants.LISTITEM_LOADING) {
                View v = inflater.inflate(R.layout.item_article_load, null);
                TextView mLoad = (TextView) v.findViewById(R.id.load);
                mLoad.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                // A loading row in the first position is stretched to the parent's height, so a
                // list holding only that entry shows a full-screen loading state.
                if (position == 0) {
                    v.setMinimumHeight(parent.getHeight());
                }

                return v;
            }

            View v = inflater.inflate(R.layout.item_subscription, null);
            imgPlus = (ImageView) v.findViewById(R.id.pop_plus);
            image = (RoundedImageView)v.findViewById(R.id.feed_img);
            text = (TextView)v.findViewById(R.id.feed_title);
            info = (TextView)v.findViewById(R.id.feed_subtitle);
            subscribs = (TextView)v.findViewById(R.id.item_subs);

            llFeed = (LinearLayout) v.findViewById(R.id.ll_feed);
            // The listener reads the position back from the tag and checks it against data.size(),
            // since the vector may shrink between building the row and the tap.
            llFeed.setTag(position);
            llFeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int)v.getTag();
                    if (pos < data.size()) {
                        // Prepares dataManager for a fresh feed listing: the item id uses the same
                        // "feed/"+xmlUrl form as the article map keys, article_idx -1 selects no
                        // article, and the continuation and article list are reset.
                        InoReaderApp.dataManager.item_title = data.get(pos).title;
                        InoReaderApp.dataManager.item_id = "feed/" + data.get(pos).xmlUrl;
                        InoReaderApp.dataManager.item_url = data.get(pos).xmlUrl;
                        InoReaderApp.dataManager.article_idx = -1;

                        InoReaderApp.dataManager.continuation = "";
                        InoReaderApp.dataManager.mDone = true;
                        InoReaderApp.dataManager.mListInoArticles.clear();

                        Intent intent = new Intent(activity, DiveInArticlesActivity.class);
                        intent.putExtra("subscription", (Serializable) data.get(pos));
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });

            // Lets the shared image loader fill the rounded icon for this entry.
            InoReaderApp.dataManager.imageLoader.DisplayCategoriesChild(data.get(position), image);
            text.setText(data.get(position).title);
            text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            String description = data.get(position).description;
            // An empty description hides the subtitle line; a null description throws here and
            // lands in the catch block.
            info.setVisibility((description.length() > 0) ? View.VISIBLE : View.GONE);
            info.setText(description);
            info.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            boolean mToday = InoReaderApp.isTablet;
            subscribs.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            // toUpperCase applies only to the literal, so the abbreviated number is followed by "
            // SUBSCRIBERS".
            subscribs.setText(UIutils.getIntAbbreviated(data.get(position).subscribers) + " subscribers".toUpperCase());

            // Only the subscribed icon is tinted with the theme's active color; the add icon keeps
            // its drawable colors.
            if (data.get(position).subscribedForFeed) {
                imgPlus.setImageResource(R.drawable.feed_subscribed);
                imgPlus.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            } else {
                imgPlus.setImageResource(R.drawable.catalog_add_feed);
            }
            // The tag is read back as an Integer; with no listener set, taps on the image are
            // ignored.
            imgPlus.setTag(position);
            imgPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemImagePlusClick((Integer)v.getTag());
                    }
                }
            });

            llArticles = (LinearLayout) v.findViewById(R.id.ll_articles);
            // A null or empty list for this key falls through to the skeleton branch below.
            Vector<InoFeedArticle> feedArticles = dictArticles.get("feed/" + data.get(position).xmlUrl);
            if (feedArticles != null && feedArticles.size() > 0) {
                for (int i = 0; i < feedArticles.size(); i++) {
                    final InoFeedArticle sArticle = feedArticles.get(i);

                    final View articleView = inflater.inflate(R.layout.item_article, null);
                    articleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                    UIutils.setMargins(articleView, UIutils.dp2px(20), 0, 0, 0);
                    // The article's index within the feed list, read back in the click handler.
                    articleView.setTag(i);

                    articleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Re-fetches the feed's list at tap time using the captured row
                            // position and bounds-checks the tagged index, so a list replaced or
                            // shortened after the row was built is not indexed past its end.
                            Vector<InoFeedArticle> mArticles = position < data.size()
                                    ? dictArticles.get("feed/" + data.get(position).xmlUrl) : null;
                            int articleIdx = (int) view.getTag();
                            if (mArticles != null && articleIdx < mArticles.size()) {
                                InoFeedArticle mInoFeedArticle = mArticles.get(articleIdx);

                                // Sets the selection for PageActivity: article_idx points at the
                                // tapped article and the article list is refilled from the map
                                // entry under the article's origin_id.
                                InoReaderApp.dataManager.item_id = "-1-1-1-1-";
                                InoReaderApp.dataManager.article_idx = articleIdx;
                                InoReaderApp.dataManager.mListInoArticles.clear();
                                InoReaderApp.dataManager.mListInoArticles.addAll(
                                        dictArticles.get( mInoFeedArticle.origin_id));
                                InoReaderApp.dataManager.mDone = true;

                                Intent intent = new Intent(activity, PageActivity.class);
                                if (position < data.size()) {
                                    intent.putExtra("subscription", (Serializable) data.get(position));
                                }
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        }
                    });

                    // Gives the image area a skeleton background that shows until the image loads.
                    LinearLayout imageWrapper = (LinearLayout) articleView.findViewById(R.id.image_wrapper);
                    imageWrapper.setBackgroundColor(Colors.SCELETON_COLOR[Colors.currentTheme]);
                    // Rounds the wrapper's outline with a 3dp corner radius; the setClipToOutline
                    // call below makes its children clip to that shape.
                    imageWrapper.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIutils.dp2px(3));
                        }
                    });
                    imageWrapper.setClipToOutline(true);

                    TextView articleTitle = (TextView) articleView.findViewById(R.id.title_article);
                    TextView articleTime = (TextView) articleView.findViewById(R.id.time_article);
                    // Only articles with a positive id get an image, title and time; others keep
                    // the layout's default content over the skeleton background.
                    if (sArticle.id > 0) {
                        ImageView articleImg = (ImageView) articleView.findViewById(R.id.image_article);

                        // The article image is loaded through the shared loader with a size
                        // argument of 190dp converted to pixels.
                        InoReaderApp.dataManager.imageLoader.DisplayUrlAnimated(sArticle.hrefImageUrl, articleImg,
                                UIutils.dp2px(190));

                        articleTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                        articleTitle.setText(sArticle.title);
                        articleTime.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                        articleTime.setText(getTime(sArticle.crawlTimeMsec));
                    }

                    llArticles.addView(articleView);
                }
            } else {
                // Builds placeholder article views with the same margins and rounded image area as
                // real ones, hiding title and time and showing three skeleton text bars instead.
                for (int i = 0; i < emptyArticlesCount; i++) {
                    final View articleView = inflater.inflate(R.layout.item_article, null);
                    articleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    UIutils.setMargins(articleView, UIutils.dp2px(20), 0, 0, 0);
                    LinearLayout imageWrapper = (LinearLayout) articleView.findViewById(R.id.image_wrapper);
                    imageWrapper.setBackgroundColor(Colors.SCELETON_COLOR[Colors.currentTheme]);
                    imageWrapper.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIutils.dp2px(3));
                        }
                    });
                    imageWrapper.setClipToOutline(true);
                    articleView.findViewById(R.id.title_article).setVisibility(View.GONE);
                    articleView.findViewById(R.id.time_article).setVisibility(View.GONE);

                    // A single rounded drawable in the skeleton color is shared as the background
                    // of all three bars.
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Colors.SCELETON_COLOR[Colors.currentTheme]);
                    drawable.setCornerRadius(UIutils.dp2px(6));
                    articleView.findViewById(R.id.text_sceleton_1).setVisibility(View.VISIBLE);
                    articleView.findViewById(R.id.text_sceleton_1).setBackground(drawable);
                    articleView.findViewById(R.id.text_sceleton_2).setVisibility(View.VISIBLE);
                    articleView.findViewById(R.id.text_sceleton_2).setBackground(drawable);
                    articleView.findViewById(R.id.text_sceleton_3).setVisibility(View.VISIBLE);
                    articleView.findViewById(R.id.text_sceleton_3).setBackground(drawable);

                    llArticles.addView(articleView);
                }
            }

            return v;
        } catch (Exception e) {
            Log.e("INOREADER", "SubscriptionsAdapter getView exception: " + e.toString());
            View v = inflater.inflate(R.layout.item_no_articles, null);
            v.setMinimumHeight(parent.getHeight());
            return v;
        }
    }

    /**
     * Picks a unit by the age in minutes: under 2 gives "now", then minutes, hours, days, rounded
     * weeks, and a "MMM yyyy" date from 5 weeks on; for example a timestamp 180 minutes old gives
     * "3h". A timestamp in the future gives a negative age and so "now".
     */
    String getTime(double sdate) {
        double value = Double.parseDouble(String.valueOf(sdate));
        long nowAsPerDeviceTimeZone = System.currentTimeMillis();
        // Milliseconds are truncated to a long and then divided down to whole minutes, so 119
        // seconds of age still counts as 1 minute.
        long dif = (nowAsPerDeviceTimeZone - (long)value) / 60000;

        if (dif < 2) {
            return "now";
        } else if (dif < 60) {
            return String.valueOf(dif) + "m";
        } else if (dif >= 60 && dif < 24 * 60) {
            return String.valueOf(dif / 60) + "h";
        } else if (dif >= 24 * 60 && dif < 7 * 24 * 60) {
            return String.valueOf(dif / (24 * 60)) + "d";
        } else if (dif >= 7 * 24 * 60 && dif < (5 * 7 * 24 * 60)) {
            // The float literal makes this a fractional week count, e.g. 9 days (12960 minutes)
            // gives about 1.286.
            float ofWeek = dif / (7 * 24 * 60.0f);
            // Adding 0.33 before rounding rounds up from a fraction of 0.17 weeks: 9 days gives
            // round(1.616) = 2 ("2w"), while exactly 7 days gives round(1.33) = 1.
            long mWeek = Math.round(ofWeek + 0.33);
            return String.valueOf(mWeek) + "w";
        } else if (dif >= (5 * 7 * 24 * 60)) {
            Date date = new Date((long) value);
            // The month name and year come from the device's default locale.
            SimpleDateFormat format = new SimpleDateFormat("MMM yyyy");
            return format.format(date);
        }
        // Each value of dif falls into one of the branches above, so the empty string here is not
        // returned.
        return  "";
    }

    /**
     * Receives the position of the row whose plus image was tapped.
     */
    public interface OnImagePlusListener {
        void onItemImagePlusClick(int idx);
    }
}
