package com.obroto.inoreader.inotypes;

/**
 * A team the user belongs to.
 */
public class InoTeam {
    /**
     * Both fields start as "" rather than null.
     */
    public String id="";
    public String name="";
}
