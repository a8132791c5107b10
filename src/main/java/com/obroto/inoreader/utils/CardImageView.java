/*
 * An AppCompatImageView subclass with no behaviour of its own; each of its three constructors
 * hands its arguments unchanged to the matching AppCompatImageView constructor.
 */
package com.obroto.inoreader.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CardImageView extends androidx.appcompat.widget.AppCompatImageView {
    public CardImageView(Context context) {
        super(context);
    }
    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CardImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
