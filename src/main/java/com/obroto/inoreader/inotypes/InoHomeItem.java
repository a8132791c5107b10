package com.obroto.inoreader.inotypes;

import java.util.Vector;

//Holds new channel and articles corresponding to the this channel in Home section

public class InoHomeItem {
    public InoTagSubscription feed;
    public Vector<InoCategory> inoCategories; // no articles assigned. Used to pass categories to dialog to change article categories
    public Vector<InoFeedArticle> inoArticles;
    public int visual;
    public InoHomeItem() {
        visual=0;
        feed=new InoTagSubscription();
        inoCategories=new Vector<InoCategory>();
        inoArticles=new Vector<InoFeedArticle>();
    }

    public InoHomeItem(int code) {
        visual=code;
        feed=new InoTagSubscription();
        inoCategories=new Vector<InoCategory>();
        inoArticles=new Vector<InoFeedArticle>();
    }
}
