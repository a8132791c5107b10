/*
 * Holds message text, empty by default, and debug info that stays null until set.
 */
package com.obroto.inoreader.inotypes;

public class InoFeedback {
    public String message="";
    public String debug_info=null;
}
