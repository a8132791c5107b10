package com.obroto.inoreader.inotypes;

import java.util.Vector;

/**
 * Result of a fetch of the catalog categories. success starts false.
 */
public class CategoriesResult {
    public boolean success=false;
    /**
     * Starts empty rather than null, so callers can iterate without a check.
     */
    public Vector<Categories> Categories=new Vector<Categories>();
}
