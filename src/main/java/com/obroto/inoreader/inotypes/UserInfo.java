/*
 * Plain holder of the signed-in account's data and settings, with no methods: whatever fills it
 * writes the public fields directly and readers take them as they are. Every field starts at an
 * empty string, zero, false or an empty collection, so a fresh instance holds no nulls even where
 * the server left a value out.
 */
package com.obroto.inoreader.inotypes;

import java.util.Vector;

import org.json.JSONArray;

/**
 * The signed-in user's account data and settings as sent by the server. Flags that the server
 * sends as strings, such as confirmed or disableSocial, are kept as "0"/"1" strings.
 */
public class UserInfo {
    public String userId="";
    public String userName="";
    public String userProfileId="";
    public String userEmail="";
    public String name="";
    public String summary="";
    public String profilePicture="";
    public String registeredOn="";
    /**
     * Kept as an int, unlike registeredOn, which is kept as a string.
     */
    public int signupTimeSec=0;
    public boolean isBloggerUser=false;
    public boolean isMultiLoginEnabled=false;
    public String confirmed="";
    public String confirmedOn="";
    public String locale="";
    public String timezone="";
    public String dateFormat="";
    public String separateTags="";
    public String disableSocial="";

    /**
     * The account and limit values here are strings, so comparing subscriptionsCount with
     * subscriptionsLimit means parsing both first.
     */
    public String accountType="";
    public String accountTypeDisplay="";
    public String accountTypeValidUntil="";
    public String plan_end="";
    public String plan_switch="";
    public String adsEnabled="";
    public String subscriptionsCount="";
    public String subscriptionsLimit="";
    public String subscriptionsLimitPro="";
    public String unreadCountLimit="";
    /**
     * Unlike the limits above, this one is an int, and it stays 0 until something sets it.
     */
    public int max_tagged_articles=0;

    public String promoText="";
    public String promoColor="";
    public String promoBgColor="";

    public String imageProxyEnabled="";
    public int imageProxyMethod=0;

    public String articleTranslateFrom="";
    public String articleTranslateTo="";
    public int articleTranslations=0;
    /**
     * The translation and speech values come in limit and usage pairs of ints, all starting at 0.
     */
    public int translate_daily_limit=0;
    public int translate_daily_usage=0;
    public int tts_daily_limit=0;
    public int tts_daily_usage=0;

    public int mobile_notifications_offers=0;
    public int mobile_notifications_rec_content=0;
    public int mobile_notifications_tips=0;

    public int twitter_integration_enabled=0;
    public int bluesky_integration_enabled=0;

    /**
     * These collections start empty rather than null, so they can be iterated and sized without a
     * null check.
     */
    public Vector<String> connectedAccounts=new Vector<String>();
    public Vector<ConnectedUser> connectedUsers=new Vector<ConnectedUser>();
    public Vector<InoTeam> teams=new Vector<InoTeam>();
    public JSONArray highlighters=new JSONArray();
    public JSONArray intelligence_prompts=new JSONArray();
}
