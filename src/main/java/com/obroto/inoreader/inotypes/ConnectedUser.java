package com.obroto.inoreader.inotypes;

/**
 * Another user connected with the current one, and which way the subscription goes.
 */
public class ConnectedUser {
    /**
     * Both direction flags may be true at once, which is a mutual connection.
     */
    public int userId=0;
    public boolean isSubscribedTo=false; // the current user follows this user
    public boolean isSubscriber=false;   // this user follows the current user
    public boolean realConnection=false;
}
