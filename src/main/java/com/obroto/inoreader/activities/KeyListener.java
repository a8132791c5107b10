package com.obroto.inoreader.activities;

import android.view.KeyEvent;

/**
 * A screen part that may take a key press before its activity does; true when it took it.
 */
public interface KeyListener {
    /**
     * True when this part took the press; the activity then leaves it alone.
     */
    boolean keyDownProcessed(int keyCode, KeyEvent event);

    boolean keyUpProcessed(int keyCode, KeyEvent event);

    /**
     * MainActivity asks this first for every key event of the content frame.
     */
    boolean keyDispatched(KeyEvent event);
}
