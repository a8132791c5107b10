package com.obroto.inoreader.inotypes;

/**
 * Choices made in the Bluesky connect and hosting dialogs: the hosting provider (the social default
 * or a custom host), the username and the app password. str_social is the label shown for the
 * default host when custom is false.
 */
public class BlueskyConnectParams {
    /**
     * Both flags start at the social default host: social true, custom false.
     */
    public boolean social=true;
    public boolean custom=false;
    public String str_social="bsky.social";
    public String str_custom="";
    public String str_username="";
    public String str_addpassword="";
}
