/*
 * A highlight record holding a type code, an InoRange and a color, all starting at zero.
 */
package com.obroto.inoreader.inotypes;

public class InoHighlightedSection {

    public InoHighlightedSection() {
        type=0;
        range=new InoRange(0,0);
        color=0;
    }

    public Integer type;
    public InoRange range;
    public Integer color;
}
