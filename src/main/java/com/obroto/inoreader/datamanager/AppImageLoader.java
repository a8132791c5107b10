package com.obroto.inoreader.datamanager;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.inotypes.Categories;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoTagSubscription;

/**
 * Shows pictures from the web in image views, through the app's image loader and its caches.
 */
public class AppImageLoader {
    /**
     * Shared options: memory and disk caching, with the loader's defaults otherwise.
     */
    private static final DisplayImageOptions CACHED = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    /**
     * Adds the same caching to options built for a single call.
     */
    private static DisplayImageOptions with(DisplayImageOptions.Builder builder) {
        return builder.cacheInMemory(true).cacheOnDisk(true).build();
    }

    public void DisplayUrl(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, CACHED);
    }

    /** The same, leaving the view's picture as it is until the new one has come. */
    public void DisplayUrlIntoImage(String url, ImageView imageView) {
        // resetViewBeforeLoading(false) leaves the current picture showing until the new one has
        // loaded.
        ImageLoader.getInstance().displayImage(url, imageView, with(new DisplayImageOptions.Builder().resetViewBeforeLoading(false)));
    }

    public void DisplayUrlAnimated(String url, ImageView imageView, int fadeMillis) {
        ImageLoader.getInstance().displayImage(url, imageView, with(new DisplayImageOptions.Builder().displayer(new FadeInBitmapDisplayer(fadeMillis))));
    }

    public void DisplayRoundedUrl(String url, ImageView imageView, int radius) {
        ImageLoader.getInstance().displayImage(url, imageView, with(new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(radius))));
    }

    /** The article's own picture (from its content, or its card image). */
    public void DisplayArticleImage(InoFeedArticle article, ImageView imageView) {
        // Both URLs must be non-null. An empty string means the article has no such picture.
        DisplayUrl(article.hrefImageUrl.length() > 0 ? article.hrefImageUrl : article.cardImageUrl, imageView);
    }

    /** A card's picture; when it can't be had, the card shows its text instead. */
    public void DisplayArticleCard(InoFeedArticle article, final ImageView imageView, int maxSize, final TextView text) {
        // Here the card image comes first, the reverse of DisplayArticleImage.
        String url = article.cardImageUrl.length() > 0 ? article.cardImageUrl : article.hrefImageUrl;
        ImageLoader.getInstance().displayImage(url, imageView, CACHED, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Only a failure changes visibility. The caller sets the starting state of both
                // views.
                imageView.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            }
        });
    }

    /** A category's icon, kept on the category once loaded. */
    public void DisplayCategories(final Categories category, ImageView imageView) {
        // A bitmap already kept on the category is shown directly, without the loader.
        if (category.image != null) {
            imageView.setImageBitmap(category.image);
            return;
        }
        ImageLoader.getInstance().displayImage(category.iconUrl, imageView, CACHED, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Kept only when a load succeeds, so a failed icon is tried again next time.
                category.image = loadedImage;
            }
        });
    }

    public void DisplayCategoriesChild(CategoriesChild feed, ImageView imageView) {
        DisplayUrl(feed.iconUrl, imageView);
    }

    /** A directory feed's large picture, or its icon when it has none. */
    public void DisplayCategoriesChildBig(CategoriesChild feed, ImageView imageView) {
        // An empty bigImageUrl falls back to the icon.
        DisplayUrl(feed.bigImageUrl.length() > 0 ? feed.bigImageUrl : feed.iconUrl, imageView);
    }

    /** A feed's icon. */
    public void DisplayImage(InoTagSubscription item, ImageView imageView) {
        DisplayUrl(item.iconUrl, imageView);
    }

    public void clearCache() {
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }
}
