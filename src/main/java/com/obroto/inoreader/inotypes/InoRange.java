package com.obroto.inoreader.inotypes;

/**
 * A span of text given by its start and end offsets.
 */
public class InoRange {

    /**
     * Holds the end offset itself, not a length as NSRange does.
     */
    public InoRange(int start, int end) {
        this.start=start;
        this.end=end;
    }

    public int start;
    public int end;
}
