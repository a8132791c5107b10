package com.obroto.inoreader.inotypes;

import java.util.Vector;

/**
 * Result of a Home section fetch. success starts false.
 */
public class InoHomeItemsResult {
    public boolean success=false;
    /**
     * Starts empty rather than null, so callers can iterate without a check.
     */
    public Vector<InoHomeItem> inoHomeItems=new Vector<InoHomeItem>();
}
