package com.obroto.inoreader.inotypes;

import android.graphics.Bitmap;

/**
 * A catalog category in Discover. image is the loaded bitmap and stays null until one is loaded.
 */
public class Categories {
    public String title="";
    public String iconUrl="";
    public Bitmap image=null;
    /**
     * Starts false; marks the category picked in the list.
     */
    public boolean selected=false;
}
