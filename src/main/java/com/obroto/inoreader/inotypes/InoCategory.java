/*
 * A serializable category record whose id and label come from the caller. Both constructors start
 * its unread count at zero and its selection flag at false.
 */
package com.obroto.inoreader.inotypes;

import java.io.Serializable;

public class InoCategory implements Serializable {
    static final long serialVersionUID=2885L;

    public InoCategory() {
        id="";
        label="";
        unread_count=0;
        selected=false;
    };

    public InoCategory(String id, String label) {
        this.id=id;
        this.label=label;
        this.unread_count=0;
        this.selected=false;
    };

    public String id;
    public String label;
    public int unread_count;
    public boolean selected;
}
