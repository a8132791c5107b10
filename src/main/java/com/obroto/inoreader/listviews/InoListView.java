// ListView whose vertical scroll bar thumb is drawn in scrollBarColor (0 keeps the theme's thumb).
package com.obroto.inoreader.listviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

public class InoListView extends ListView {
    public int scrollBarColor;
    private int thumbColor;

    public InoListView(Context context) {
        super(context);
    }

    public InoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InoListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        // The thumb is a 4 dp wide rounded bar; it is rebuilt only when the colour changes.
        if (scrollBarColor != 0 && scrollBarColor != thumbColor && Build.VERSION.SDK_INT >= 29) {
            thumbColor = scrollBarColor;
            float d = getResources().getDisplayMetrics().density;
            GradientDrawable thumb = new GradientDrawable();
            thumb.setColor(scrollBarColor);
            thumb.setCornerRadius(4 * d);
            // A height of -1 gives no intrinsic height, so only the width is fixed and the length
            // follows the scroll range.
            thumb.setSize((int) (4 * d), -1);
            setVerticalScrollbarThumbDrawable(thumb);
        }
        super.draw(canvas);
    }
}
