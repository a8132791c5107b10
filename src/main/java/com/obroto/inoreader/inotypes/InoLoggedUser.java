package com.obroto.inoreader.inotypes;

/**
 * An account signed in on this device, as listed in the account switcher. The constructor keeps
 * the values as given, so userPictureUrl may be null.
 */
public class InoLoggedUser {

    /**
     * Starts every field as "" so none of them is null.
     */
    public InoLoggedUser() {
        userId="";
        userName="";
        userEmail="";
        userPictureUrl="";
        userKey="";
    }

    /**
     * No argument is checked, so any of them may be stored as null.
     */
    public InoLoggedUser(String userId, String userName, String userEmail, String profilePicture, String userKey) {
        this.userId=userId;
        this.userName=userName;
        this.userEmail=userEmail;
        this.userPictureUrl=profilePicture;
        this.userKey=userKey;
    }

    public String userId;
    public String userName;
    public String userEmail;
    public String userPictureUrl;
    public String userKey;
}
