// Input filter for number fields: refuses an edit whose result is not a whole number between min and max.
package com.obroto.inoreader.components;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {
    private final int min, max;

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text the field would hold if the edit went through: the kept head of dest, the typed
        // part, then the kept tail.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) return null;   // clearing the field is allowed
        try {
            int v = Integer.parseInt(result);
            if (v >= min && v <= max) return null;
        } catch (NumberFormatException e) {
        }
        // Returning the replaced span of dest undoes the edit. A partial entry below min is
        // refused too: with min 10, typing "1" first is rejected.
        return dest.subSequence(dstart, dend);
    }
}
