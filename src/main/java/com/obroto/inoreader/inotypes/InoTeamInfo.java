package com.obroto.inoreader.inotypes;

import java.util.Vector;

/**
 * Details of a team shown above its articles. createdOn is seconds from 1.1.1970.
 */
public class InoTeamInfo {
    public String id="";
    public String name="";
    public String description="";
    public String image="";
    public String createdBy="";
    public int createdOn=0;
    public boolean exportEnabled=false;
    public boolean picturesExpanded=false;
    /**
     * Starts as an empty list rather than null, even for a team without members.
     */
    public Vector<InoProfile> members=new Vector<InoProfile>();
}
