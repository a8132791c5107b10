package com.obroto.inoreader.inotypes;

/**
 * A row of the comment privacy list. addInfo holds the team id for team rows and stays null for
 * the others, as the constructor keeps the values as given.
 */
public class PrivacyItem {

    /**
     * No argument is checked, so title and addInfo may be null.
     */
    public PrivacyItem(String title, int type, boolean checked, String addInfo) {
        this.title=title;
        this.type=type;
        this.checked=checked;
        this.addInfo=addInfo;
    }

    public String title;
    public int type;
    public boolean checked;
    public String addInfo;
}
