package com.obroto.inoreader.inotypes;

/**
 * A span of text given by its start location and its length.
 */
public class NSRange {

    /**
     * The end is location plus length: location 4 with length 3 ends at 7.
     */
    public NSRange(int location, int length) {
        this.location=location;
        this.length=length;
    }

    public int location;
    public int length;
}
