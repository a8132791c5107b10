// Container for pull-down-to-refresh and pull-up-to-load-more: a header view above the target list and a footer view below it.
package com.obroto.inoreader.swipetoloadlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.obroto.inoreader.swipetoloadlayout.layouts.SwipeLoadMoreFooterView;
import com.obroto.inoreader.swipetoloadlayout.layouts.SwipeRefreshHeaderView;

/**
 * The target is the child with id swipe_target (else the first other child); the header and footer
 * are the SwipeRefreshHeaderView / SwipeLoadMoreFooterView children, made here when the layout has
 * none. Pulling the target down past the header's height refreshes, pulling it up past the
 * footer's height loads more; the header or footer then stays shown until setRefreshing(false) /
 * setLoadingMore(false).
 */
public class SwipeToLoadLayout extends ViewGroup {
    /**
     * status moves from IDLE to PULL_REFRESH or PULL_LOAD while a finger drags. On release it goes
     * to REFRESHING or LOADING if the pull reached the header or footer height, else back to IDLE.
     * setRefreshing and setLoadingMore jump straight to REFRESHING or LOADING, and their false
     * call returns the layout to IDLE.
     */
    private static final int IDLE = 0, PULL_REFRESH = 1, REFRESHING = 2, PULL_LOAD = 3, LOADING = 4;

    private View header, target, footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshEnabled = true, loadMoreEnabled = true;
    private int status = IDLE;
    private int offset;          // the target's vertical shift: > 0 shows the header, < 0 the footer
    /**
     * pos is the pull offset kept as a float, so the half-pixel steps from the halved finger
     * movement add up instead of being cut off; downY is where the current touch went down, and
     * lastY is the last y already applied to pos.
     */
    private float pos, downY, lastY;
    /**
     * True from the moment a pull starts until release(); while it is set, onLayout leaves the
     * offset to the finger.
     */
    private boolean dragging;
    /**
     * How far in px the finger must move from downY before a pull starts, so taps and small
     * jitters stay with the list.
     */
    private final int touchSlop;
    /**
     * The one offset animation; each animateTo cancels the previous one, and the field is null
     * once it has ended.
     */
    private ValueAnimator animator;

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Resolves the children first, so this never returns null: a default header is created when
     * the layout has none.
     */
    public View headerView() {
        findChildren();
        return header;
    }

    public View footerView() {
        findChildren();
        return footer;
    }

    public void setOnRefreshListener(OnRefreshListener l) { refreshListener = l; }
    public void setOnLoadMoreListener(OnLoadMoreListener l) { loadMoreListener = l; }
    public void setRefreshEnabled(boolean enabled) { refreshEnabled = enabled; }
    public void setLoadMoreEnabled(boolean enabled) { loadMoreEnabled = enabled; }
    /**
     * True only in the held REFRESHING state, not during a pull or a load.
     */
    public boolean isRefreshing() { return status == REFRESHING; }

    /** Shows or hides the refreshing header. Showing it does not call the listener: the caller starts the work. */
    public void setRefreshing(boolean refreshing) {
        findChildren();
        if (refreshing) {
            // Ignored while either action is running, so refresh and load-more never overlap.
            if (status == REFRESHING || status == LOADING) return;
            dragging = false;
            status = REFRESHING;
            trigger(header).onPrepare();
            trigger(header).onStart();
            // Before the first measure the header has no height; requestLayout lets onLayout place
            // it at the header height once that is known.
            if (header.getMeasuredHeight() == 0) requestLayout(); else animateTo(header.getMeasuredHeight(), null);
        } else if (status == REFRESHING) {
            finish(header);
        }
    }

    /**
     * Load-more counterpart of setRefreshing: it shows the footer at minus its height without
     * calling loadMoreListener, and false acts only while LOADING.
     */
    public void setLoadingMore(boolean loading) {
        findChildren();
        if (loading) {
            // Same rule as for refreshing: nothing starts while a refresh or load is already
            // running.
            if (status == REFRESHING || status == LOADING) return;
            dragging = false;
            status = LOADING;
            trigger(footer).onPrepare();
            trigger(footer).onStart();
            if (footer.getMeasuredHeight() == 0) requestLayout(); else animateTo(-footer.getMeasuredHeight(), null);
        } else if (status == LOADING) {
            finish(footer);
        }
    }

    /**
     * Status becomes IDLE before animating. A release slide still running is then cancelled by
     * animateTo, and its end step sees IDLE and skips onRefresh/onLoadMore. onReset follows once
     * the view is back at offset 0.
     */
    private void finish(final View v) {
        status = IDLE;
        trigger(v).onComplete();
        animateTo(0, new Runnable() {
            @Override public void run() { trigger(v).onReset(); }
        });
    }

    private static final SwipeTrigger NONE = new SwipeTrigger() {
        public void onPrepare() {}
        public void onMove(int distance, boolean past) {}
        public void onStart() {}
        public void onComplete() {}
        public void onReset() {}
    };

    /**
     * The header and footer get their callbacks through this; a view that doesn't implement
     * SwipeTrigger gets a no-op.
     */
    private static SwipeTrigger trigger(View v) {
        return v instanceof SwipeTrigger ? (SwipeTrigger) v : NONE;
    }

    /**
     * Called lazily from several entry points; it returns early only when all three views are
     * known, so a missing target means the children are scanned again.
     */
    private void findChildren() {
        if (target != null && header != null && footer != null) return;
        // The id is looked up by name, so no compiled id is needed; it is 0 when the app defines
        // no swipe_target.
        int targetId = getResources().getIdentifier("swipe_target", "id", getContext().getPackageName());
        for (int i = 0; i < getChildCount(); i++) {
            // The first plain child becomes the target, and a later child with the swipe_target id
            // replaces it.
            View v = getChildAt(i);
            if (v instanceof SwipeRefreshHeaderView) header = v;
            else if (v instanceof SwipeLoadMoreFooterView) footer = v;
            else if (target == null || (targetId != 0 && v.getId() == targetId)) target = v;
        }
        // Default header and footer height is 50 dp, e.g. 100 px at density 2.
        int h = (int) (50 * getResources().getDisplayMetrics().density);
        if (header == null) {
            header = new SwipeRefreshHeaderView(getContext());
            // Index 0 puts a created header first in child order; a created footer is appended
            // last.
            addView(header, 0, new MarginLayoutParams(LayoutParams.MATCH_PARENT, h));
        }
        if (footer == null) {
            footer = new SwipeLoadMoreFooterView(getContext());
            addView(footer, new MarginLayoutParams(LayoutParams.MATCH_PARENT, h));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Resolves the inflated children so the target is known before the first touch; touch
        // handling ignores events while it is null.
        findChildren();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        findChildren();
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            // The target fills the padded area exactly; header and footer keep their own heights,
            // which set the pull thresholds. A GONE child is not measured again.
            if (c == target) c.measure(MeasureSpec.makeMeasureSpec(Math.max(w, 0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(h, 0), MeasureSpec.EXACTLY));
            else if (c.getVisibility() != GONE) measureChildWithMargins(c, widthSpec, 0, heightSpec, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Without a target nothing is placed, and touches are ignored too.
        if (target == null) return;
        int left = getPaddingLeft(), top = getPaddingTop();
        int bottom = top + target.getMeasuredHeight();
        target.layout(left, top, left + target.getMeasuredWidth(), bottom);
        // The header sits just above the target's top and the footer just below its bottom.
        // setOffset moves all three together, so offset 100 with a 100 px header brings the whole
        // header into view.
        header.layout(left, top - header.getMeasuredHeight(), left + header.getMeasuredWidth(), top);
        footer.layout(left, bottom, left + footer.getMeasuredWidth(), bottom + footer.getMeasuredHeight());
        // A state set before the first layout (setRefreshing(true) early) shows once sizes are known.
        if (!dragging && (animator == null || !animator.isRunning()))
            setOffset(status == REFRESHING ? header.getMeasuredHeight() : status == LOADING ? -footer.getMeasuredHeight() : 0);
    }

    /**
     * Translation moves the views without a layout pass on each move; offset keeps the value that
     * animateTo starts from.
     */
    private void setOffset(int y) {
        offset = y;
        for (View v : new View[]{header, target, footer}) if (v != null) v.setTranslationY(y);
    }

    /**
     * Animates offset from its current value to the target value in 200 ms. end runs when the
     * animation ends, and also when it is cancelled, because a cancelled ValueAnimator also
     * reports its end.
     */
    private void animateTo(int to, final Runnable end) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(offset, to);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) { setOffset((Integer) a.getAnimatedValue()); }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                // The field is cleared only if no newer animator has replaced it, so a cancelled
                // old animation can't drop the new one.
                if (a == animator) animator = null;
                if (end != null) end.run();
            }
        });
        animator.start();
    }

    /**
     * measureChildWithMargins reads MarginLayoutParams, so every child is given that type.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) { return p instanceof MarginLayoutParams; }
    @Override
    protected LayoutParams generateDefaultLayoutParams() { return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); }
    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) { return new MarginLayoutParams(p); }
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) { return new MarginLayoutParams(getContext(), attrs); }

    /** The view whose scrolling decides whether a pull may start: swipe_target, even inside a wrapping target. */
    private View scrollingView() {
        int id = getResources().getIdentifier("swipe_target", "id", getContext().getPackageName());
        // A target that carries the id itself is returned as is.
        View v = id == 0 ? null : target.findViewById(id);
        return v != null ? v : target;
    }

    /** Starts a pull when the finger has moved past the touch slop and the target can't scroll that way. */
    private void maybeStartDrag(float y) {
        // One pull per gesture, and none while refreshing or loading.
        if (dragging || status != IDLE || target == null) return;
        float dy = y - downY;
        int st;
        View list = scrollingView();
        // Down past the slop with the list at its top starts a refresh; up past the slop at its
        // bottom starts a load; any other move stays with the list. Example: touchSlop 16, downY
        // 300, y 320 gives dy 20, a refresh pull if the list can't scroll up.
        if (dy > touchSlop && refreshEnabled && !list.canScrollVertically(-1)) st = PULL_REFRESH;
        else if (dy < -touchSlop && loadMoreEnabled && !list.canScrollVertically(1)) st = PULL_LOAD;
        else return;
        // Stops a settle animation so the pull starts from where the views are now; pos takes that
        // offset.
        if (animator != null) animator.cancel();
        status = st;
        dragging = true;
        // lastY restarts at the point where the slop was crossed, so the slop distance itself
        // doesn't move the views.
        lastY = y;
        pos = offset;
        if (st == PULL_REFRESH) {
            if (refreshListener != null) refreshListener.onPrepare();
            trigger(header).onPrepare();
        } else {
            if (loadMoreListener != null) loadMoreListener.onPrepare();
            trigger(footer).onPrepare();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returns true once maybeStartDrag has started a pull, which takes the rest of the gesture
        // away from the child.
        if (!isEnabled() || target == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = e.getY();
                // A new gesture clears any pull flag left over from the last one.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                maybeStartDrag(e.getY());
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled() || target == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = e.getY();
                // Claims the gesture when no child consumed the down, so the moves arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                maybeStartDrag(e.getY());
                if (!dragging) return true;
                // Half the finger's movement, so the pull feels heavy; at most three header heights.
                pos += (e.getY() - lastY) / 2;
                lastY = e.getY();
                View v = status == PULL_REFRESH ? header : footer;
                int size = v.getMeasuredHeight();
                // Clamped to [0, 3×size] for refresh and [−3×size, 0] for load. Example: a 100 px
                // header and a 240 px finger move give pos 120 and offset 120; past is true since
                // 120 ≥ 100, and further pulling stops at 300.
                pos = status == PULL_REFRESH ? Math.max(0, Math.min(pos, size * 3)) : Math.min(0, Math.max(pos, -size * 3));
                setOffset((int) pos);
                // past tells the view whether letting go now would start the action.
                trigger(v).onMove(Math.abs(offset), Math.abs(offset) >= size);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel is handled as a release, so the views settle either way.
                if (dragging) release();
                return true;
        }
        return true;
    }

    /**
     * A release at or beyond the view's height, which must be above 0, holds the view at that
     * height and calls the listener when the slide ends. A shorter release slides back to 0 and
     * resets the view.
     */
    private void release() {
        dragging = false;
        if (status == PULL_REFRESH) {
            int size = header.getMeasuredHeight();
            if (size > 0 && offset >= size) {
                status = REFRESHING;
                trigger(header).onStart();
                animateTo(size, new Runnable() {
                    // The status check skips onRefresh if setRefreshing(false) ended the refresh
                    // before the slide finished.
                    @Override public void run() { if (status == REFRESHING && refreshListener != null) refreshListener.onRefresh(); }
                });
            } else {
                status = IDLE;
                animateTo(0, new Runnable() {
                    @Override public void run() { trigger(header).onReset(); }
                });
            }
        } else if (status == PULL_LOAD) {
            int size = footer.getMeasuredHeight();
            if (size > 0 && -offset >= size) {
                status = LOADING;
                trigger(footer).onStart();
                animateTo(-size, new Runnable() {
                    // Skips onLoadMore if setLoadingMore(false) came before the slide ended.
                    @Override public void run() { if (status == LOADING && loadMoreListener != null) loadMoreListener.onLoadMore(); }
                });
            } else {
                status = IDLE;
                animateTo(0, new Runnable() {
                    @Override public void run() { trigger(footer).onReset(); }
                });
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // end() jumps to the final offset and runs the end step, so no animation outlives the
        // view.
        if (animator != null) animator.end();
        super.onDetachedFromWindow();
    }
}
