/*
 * A FrameLayout subclass that adds no behaviour of its own; each of its three constructors passes
 * its arguments straight to the matching FrameLayout constructor.
 */
package com.obroto.inoreader.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardFrameLayout extends FrameLayout {
    public CardFrameLayout(Context context) {
        super(context);
    }
    public CardFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CardFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
