/*
 * A mutable holder for three integer text sizes and a float line height. The no-argument
 * constructor sets each to 1, and the other constructor copies its arguments.
 */
package com.obroto.inoreader.inotypes;

public  class FontSizes {
    public int sizeTitle;
    public int sizeSubtitle;
    public int sizeBody;
    public float lineHeight;
    public FontSizes() {
        sizeTitle=1;
        sizeSubtitle=1;
        sizeBody=1;
        lineHeight=1;
    }
    public FontSizes(int sizeTitle, int sizeSubtitle, int sizeBody, float lineHeight) {
        this.sizeTitle=sizeTitle;
        this.sizeSubtitle=sizeSubtitle;
        this.sizeBody=sizeBody;
        this.lineHeight=lineHeight;
    }
}
