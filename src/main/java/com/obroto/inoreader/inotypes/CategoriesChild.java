package com.obroto.inoreader.inotypes;

import java.io.Serializable;

/**
 * A feed listed under a catalog category or found by a Discover search. It is passed in Intents
 * and Bundles, so keep serialVersionUID in step with field changes.
 */
public class CategoriesChild implements Serializable {
    /**
     * Changing this value makes instances serialized earlier fail to deserialize with
     * InvalidClassException.
     */
    static final long serialVersionUID=2887L;

    public int visual=0; // item view type
    public String title="";
    public String description="";
    public String xmlUrl="";
    public String iconUrl="";
    public String imageUrl="";
    public String bigImageUrl="";
    public int subscribers=0;
    public int articlesPerWeek=0;
    public boolean subscribedForFeed=false;
    public boolean selected=false;
}
