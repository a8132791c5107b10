/*
 * An AppCompatTextView subclass with no behaviour of its own; each of its three constructors hands
 * its arguments unchanged to the matching AppCompatTextView constructor.
 */
package com.obroto.inoreader.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CardTextView extends androidx.appcompat.widget.AppCompatTextView {
    public CardTextView(Context context) {
        super(context);
    }
    public CardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CardTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
