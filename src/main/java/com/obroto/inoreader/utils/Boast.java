package com.obroto.inoreader.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast that replaces the one shown before it, so toasts never queue up.
 */
public class Boast {
    /**
     * Static, so showing any Boast first cancels the toast of whichever Boast was shown last.
     */
    private static Toast current;

    private final Toast toast;

    private Boast(Toast toast) {
        this.toast = toast;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    public void show() {
        // Cancelling the previous toast before showing this one is what keeps toasts from
        // queueing.
        if (current != null) current.cancel();
        current = toast;
        toast.show();
    }
}
