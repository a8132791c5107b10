package com.obroto.inoreader.datamanager;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows pictures from the web in image views, through the app's image loader and its caches.
 */
public class AppImageLoader {
    public void DisplayUrl(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
