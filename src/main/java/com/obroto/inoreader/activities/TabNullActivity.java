package com.obroto.inoreader.activities;

import android.app.Activity;

/**
 * The empty content of each tab of WidgetConfigActivity's TabHost: the tabs only switch what the
 * screen's one shared list shows, so a tab's own content shows nothing.
 */
public class TabNullActivity extends Activity {
}
