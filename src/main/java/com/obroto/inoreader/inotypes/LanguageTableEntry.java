package com.obroto.inoreader.inotypes;

/**
 * One supported language: its Inoreader code, its display title, and whether the app interface
 * is translated to it.
 */
public class LanguageTableEntry {
    public String inoId="";
    public String title="";
    /**
     * Spelled as it stands; renaming it breaks every user of the field.
     */
    public boolean localyEnabled=false;
}
