package com.obroto.inoreader.inotypes;

/**
 * Holds which folder or item an action applies to. Every field defaults to an empty string, never
 * null.
 */
public class InoContext {
        public String folder_id="";
        public String item_id="";
        public String item_title="";
        public String item_url="";

        // is set if called from Context Menu
        public String item_channel="";
    }
