package com.obroto.inoreader.inotypes;

/**
 * The payload of a push notification. link is the path the notification opens.
 */
public class NotifBody {
    public int userID=0;
    /**
     * Strings start as "" and numbers as 0, not null.
     */
    public String title="";
    public String text="";
    public String link="";
    public String tid="";
    public String collapse_key="";
    public int sound=0;
}
