// Where a JellyToggleButton's thumb is: at an end, or moving towards the other one.
package com.obroto.inoreader.jellytogglebutton;

/**
 * LEFT and RIGHT are the states at rest; the other two are reported only mid-slide.
 */
public enum State {
    LEFT, LEFT_TO_RIGHT, RIGHT, RIGHT_TO_LEFT
}
