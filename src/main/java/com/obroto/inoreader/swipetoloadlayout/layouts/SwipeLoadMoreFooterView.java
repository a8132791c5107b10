// Footer of SwipeToLoadLayout: a spinner and a line of text that follow the pull-up-to-load-more state.
package com.obroto.inoreader.swipetoloadlayout.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obroto.inoreader.swipetoloadlayout.SwipeTrigger;

/**
 * The text fields are public and read at each callback, so a change takes effect from the next
 * callback; a null one shows as empty.
 */
public class SwipeLoadMoreFooterView extends LinearLayout implements SwipeTrigger {
    public String textSwipeToLoadMore = "Pull up to load more";
    public String textReleaseToLoadMore = "Release to load more";
    public String textLoadingMore = "Loading...";

    private final ProgressBar progress;
    private final TextView text;

    public SwipeLoadMoreFooterView(Context context) {
        this(context, null);
    }

    public SwipeLoadMoreFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        float d = getResources().getDisplayMetrics().density;
        // A centred row: a 20 dp indeterminate spinner, hidden until loading starts, then the text
        // 8 dp to its right.
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams((int) (20 * d), (int) (20 * d)));
        text = new TextView(context);
        text.setPadding((int) (8 * d), 0, 0, 0);
        addView(text);
    }

    /**
     * onMove calls this on every move event, so setText is skipped when the text shown is already
     * the same.
     */
    private void show(String s, boolean spinning) {
        if (s == null) s = "";
        progress.setVisibility(spinning ? VISIBLE : GONE);
        if (!s.contentEquals(text.getText())) text.setText(s);
    }

    @Override public void onPrepare() { show(textSwipeToLoadMore, false); }
    @Override public void onMove(int distance, boolean past) { show(past ? textReleaseToLoadMore : textSwipeToLoadMore, false); }
    @Override public void onStart() { show(textLoadingMore, true); }
    /**
     * Both onComplete and onReset clear the text and stop the spinner, so the footer slides away
     * blank.
     */
    @Override public void onComplete() { show("", false); }
    @Override public void onReset() { show("", false); }
}
