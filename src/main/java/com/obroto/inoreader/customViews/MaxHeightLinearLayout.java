// LinearLayout that never grows taller than the height set with setMaxHeightDp.
package com.obroto.inoreader.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxHeightLinearLayout extends LinearLayout {
    private int maxHeight;   // px, 0 for no limit

    public MaxHeightLinearLayout(Context context) {
        super(context);
    }

    public MaxHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeightDp(int dp) {
        int px = (int) (dp * getResources().getDisplayMetrics().density);
        // An unchanged pixel value skips the relayout; setting 0 dp removes the limit.
        if (px == maxHeight) return;
        maxHeight = px;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (maxHeight > 0) {
            int mode = MeasureSpec.getMode(heightSpec), size = MeasureSpec.getSize(heightSpec);
            // The spec is replaced only when it has no bound or a larger one: EXACTLY stays exact
            // at maxHeight, and anything else becomes AT_MOST maxHeight. For example AT_MOST 900
            // with a limit of 600 becomes AT_MOST 600, while AT_MOST 400 is kept.
            if (mode == MeasureSpec.UNSPECIFIED || size > maxHeight)
                heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
