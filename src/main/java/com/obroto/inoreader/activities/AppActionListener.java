/*
 * Callbacks an activity receives for action bar taps and theme changes.
 */
package com.obroto.inoreader.activities;

public interface AppActionListener {
    void onActionBarTap();
    void onThemeChanged();
}
