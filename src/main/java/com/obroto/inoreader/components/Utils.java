/*
 * Replaces HTML character references in a string in one regex pass and copies all other text
 * through unchanged. Decimal and hex numeric references become the code point they name, and the
 * five named ones become their character.
 */
package com.obroto.inoreader.components;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers.
 */
public class Utils {
    /**
     * Entities other than these five names are not matched, so something like "&nbsp;" stays as
     * written.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos);");

    /** Decodes HTML entities and leaves everything else, markup included, as it is. */
    public static String unescapeHTML(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String c;
            try {
                // The "#x" and "#X" forms are tested first, because the decimal branch would also
                // accept them by their leading "#"; for example "&#x41;" and "&#65;" both become
                // "A".
                if (e.startsWith("#x") || e.startsWith("#X")) c = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                else if (e.startsWith("#")) c = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                else c = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : "'";
            } catch (IllegalArgumentException ex) {
                // A number outside the int or Unicode range throws, since NumberFormatException is
                // an IllegalArgumentException, and the reference is then kept verbatim.
                c = m.group(0);
            }
            // quoteReplacement stops a decoded "$" or "\" from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
