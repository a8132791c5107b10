package com.obroto.inoreader.inotypes;

import java.util.Vector;

/**
 * Result of a fetch of the feeds in a catalog category. success starts false.
 */
public class CategoriesChildResult {
    public boolean success=false;
    /**
     * Starts empty rather than null, so callers can iterate without a check.
     */
    public Vector<CategoriesChild> CategoriesChild=new Vector<CategoriesChild>();
}
