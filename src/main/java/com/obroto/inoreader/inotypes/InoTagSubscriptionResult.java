package com.obroto.inoreader.inotypes;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Result of the tags and subscriptions fetch. success starts false. userInfo, catalogJSON and
 * currentPromo stay null unless the response carries them.
 */
public class InoTagSubscriptionResult {
    public boolean success=false;
    public UserInfo userInfo=null;
    public String root_preference=""; // ordering of the root stream
    public JSONObject catalogJSON=null;
    public JSONObject currentPromo=null;
    /**
     * Starts empty rather than null, so an unfilled result still iterates as empty.
     */
    public Vector<InoTagSubscription> inoTagSubscriptions=new Vector<InoTagSubscription>();
}
