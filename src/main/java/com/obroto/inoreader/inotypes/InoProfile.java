package com.obroto.inoreader.inotypes;

/**
 * A user's public channel profile, or a team member. registeredOn and addedOn are seconds from
 * 1.1.1970.
 */
public class InoProfile {
    /**
     * Fields start as "" or 0 rather than null.
     */
    public String id="";
    public String name="";
    public String username="";
    public String summary="";
    public String profilePicture="";
    public String profileURL="";
    public String access="";
    public int registeredOn=0;
    public int addedOn=0;
    public int subscribers=0;
    public int broadcasts=0;
    public boolean broadcastNotification=false;
    public boolean commentNotification=false;
}
