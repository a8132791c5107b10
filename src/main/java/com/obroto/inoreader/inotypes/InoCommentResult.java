package com.obroto.inoreader.inotypes;

import java.util.Vector;

/**
 * Result of a comments fetch for an article. success starts false.
 */
public class InoCommentResult {
    public boolean success=false;
    /**
     * Starts empty rather than null, so callers can iterate without a check.
     */
    public Vector<InoArticleComment> artComments=new Vector<InoArticleComment>();
}
