// List row whose surface view (its last child) slides sideways to reveal the bottom views added with addDrag.
package com.obroto.inoreader.swipelist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Dragging the surface right reveals the DragEdge.Left view, dragging it left the DragEdge.Right
 * view. Letting go once a bottom view is fully shown opens the row and calls onOpen with
 * "LeftSwipeView" or "RightSwipeView"; letting go earlier closes it. The bottom view's background
 * is its active colour while it is fully shown, its passive colour otherwise. Taps and long presses
 * on the row go to the enclosing list as item clicks.
 */
public class SwipeLayout extends FrameLayout {
    /**
     * Left is the view uncovered by dragging the surface right (offset > 0), Right the one
     * uncovered by dragging it left.
     */
    public enum DragEdge { Left, Right }
    /**
     * LayDown keeps the bottom view pinned to its edge; PullOut moves it in alongside the
     * surface's edge.
     */
    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);
        void onOpen(SwipeLayout layout, String side);
        void onStartClose(SwipeLayout layout);
        void onClose(SwipeLayout layout);
        /** The finger has started dragging the row. */
        void onActionStart(SwipeLayout layout);
        /** The finger has let go of the row. */
        void onActionStop(SwipeLayout layout);
    }

    /** With PullOut, the bottom view moves at half speed from under the surface. */
    public boolean paralaxEffect;
    /**
     * Active colours apply once a bottom view is fully shown; a side whose two colours are both 0
     * keeps its own background.
     */
    public int leftPassiveColor, leftActiveColor, rightPassiveColor, rightActiveColor;

    /**
     * widths holds each bottom view's measured width, the distance a row must be pulled to open;
     * shownColors holds the last background set, so it is set again only on change.
     */
    private final Map<DragEdge, View> bottoms = new EnumMap<>(DragEdge.class);
    private final Map<DragEdge, Integer> widths = new EnumMap<>(DragEdge.class);
    private final Map<DragEdge, Integer> shownColors = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private ShowMode showMode = ShowMode.PullOut;
    private boolean swipeEnabled = true;
    private int offset;            // the surface's shift: > 0 shows the left view, < 0 the right one
    /**
     * True once onOpen has been delivered; setOffset clears it when the row moves back towards 0
     * or reaches 0.
     */
    private boolean open;
    /**
     * downX and downY are where the finger went down, for the slop test; lastX is the previous
     * event's x, for per-move deltas.
     */
    private float downX, downY, lastX;
    private boolean dragging;
    private ValueAnimator animator;
    private final int touchSlop;
    private final GestureDetector gestures;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Fed only while no drag runs, and sent a cancel when one starts, so a drag never ends as
        // a tap or long press.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapUp(MotionEvent e) { tap(false); return true; }
            @Override public void onLongPress(MotionEvent e) { tap(true); }
        });
    }

    public void setShowMode(ShowMode mode) { showMode = mode; requestLayout(); }
    public void setSwipeEnabled(boolean enabled) { swipeEnabled = enabled; }
    public void addSwipeListener(SwipeListener l) { listeners.add(l); }
    public void removeAllSwipeListener() { listeners.clear(); }

    public void addDrag(DragEdge edge, View bottomView) {
        if (bottomView == null) return;
        bottoms.put(edge, bottomView);
        requestLayout();
    }

    public void clearDragEdge() {
        bottoms.clear();
        shownColors.clear();
    }

    public void close() { close(true, true); }

    /** Closes the row, sliding it when smooth, and calling the listeners when notify. */
    public void close(boolean smooth, boolean notify) {
        // A running slide is stopped first so it cannot keep moving the surface after the close.
        if (animator != null) animator.cancel();
        if (smooth) animateTo(0, notify);
        else setOffset(0, notify);
    }

    /**
     * The last child is drawn on top, so it is the one that slides; earlier children sit beneath
     * it.
     */
    private View surface() { return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1); }

    private boolean canSwipe() { return swipeEnabled && !bottoms.isEmpty() && surface() != null; }

    /**
     * 0 until the first measure, and while it is 0 release never opens the row.
     */
    private int width(DragEdge e) { Integer w = widths.get(e); return w == null ? 0 : w; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        for (Map.Entry<DragEdge, View> b : bottoms.entrySet()) widths.put(b.getKey(), b.getValue().getMeasuredWidth());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // FrameLayout has just laid the bottom views out at their usual spots, so place moves them
        // again.
        place();
    }

    /** Puts the surface and the bottom views where the current offset wants them. */
    private void place() {
        View s = surface();
        if (s == null) return;
        s.setTranslationX(offset);
        int w = getWidth(), h = getHeight();
        for (Map.Entry<DragEdge, View> b : bottoms.entrySet()) {
            View v = b.getValue();
            if (v.getParent() != this || v == s) continue;
            boolean left = b.getKey() == DragEdge.Left;
            // Pixels of this edge the surface has uncovered.
            int shown = left ? Math.max(offset, 0) : Math.max(-offset, 0);
            int vis = shown > 0 ? VISIBLE : INVISIBLE;
            if (v.getVisibility() != vis) v.setVisibility(vis);
            if (shown == 0) continue;
            // A row pulled past the view's width stretches the view to fill the gap.
            int bw = width(b.getKey()), size = Math.max(bw, shown), vl;
            // With width 400 and a 120-wide view uncovered by 60 in PullOut: left gives -60 (right
            // edge follows the surface), or -30 with parallax; right gives 340, or 310 with
            // parallax. Uncovered by 200, the view is 200 wide at 0 or at 200.
            if (showMode == ShowMode.LayDown || shown >= bw) vl = left ? 0 : w - size;
            else if (paralaxEffect) vl = left ? (shown - bw) / 2 : w - (shown + bw) / 2;
            else vl = left ? shown - bw : w - shown;
            // Measured again only when the size changes.
            if (v.getMeasuredWidth() != size || v.getMeasuredHeight() != h)
                v.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            v.layout(vl, 0, vl + size, h);
            int color = shown >= bw ? (left ? leftActiveColor : rightActiveColor) : (left ? leftPassiveColor : rightPassiveColor);
            boolean colored = left ? (leftActiveColor != 0 || leftPassiveColor != 0) : (rightActiveColor != 0 || rightPassiveColor != 0);
            Integer was = shownColors.get(b.getKey());
            // was is null after clearDragEdge, so the colour is applied again.
            if (colored && (was == null || was != color)) {
                shownColors.put(b.getKey(), color);
                v.setBackgroundColor(color);
            }
        }
    }

    private List<SwipeListener> listeners(boolean notify) {
        // A copy lets listeners add or remove listeners during a callback; an empty list silences
        // callbacks when notify is false.
        return notify ? new ArrayList<>(listeners) : new ArrayList<SwipeListener>();
    }

    private void setOffset(int n, boolean notify) {
        int old = offset;
        if (n == old) return;
        // Leaving 0 reports onStartOpen, each time the offset leaves 0.
        if (old == 0) for (SwipeListener l : listeners(notify)) l.onStartOpen(this);
        else if (open && Math.abs(n) < Math.abs(old)) {
            open = false;
            for (SwipeListener l : listeners(notify)) l.onStartClose(this);
        }
        offset = n;
        place();
        // Reaching 0 reports onClose even if the row never opened.
        if (n == 0) {
            open = false;
            for (SwipeListener l : listeners(notify)) l.onClose(this);
        }
    }

    private void animateTo(final int to, final boolean notify) {
        if (animator != null) animator.cancel();
        // An animation to the current offset returns here, so it reports no onOpen.
        if (to == offset) return;
        animator = ValueAnimator.ofInt(offset, to);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Each frame goes through setOffset, so an animated move reports start and close
            // events as a drag does.
            @Override public void onAnimationUpdate(ValueAnimator a) { setOffset((Integer) a.getAnimatedValue(), notify); }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            boolean cancelled;
            @Override public void onAnimationCancel(Animator a) { cancelled = true; }
            @Override public void onAnimationEnd(Animator a) {
                // A newer animator may have replaced this one; only this one's own reference is
                // cleared.
                if (a == animator) animator = null;
                // cancel also triggers onAnimationEnd, so the flag keeps a cancelled slide from
                // reporting onOpen.
                if (cancelled || to == 0 || offset != to) return;
                open = true;
                String side = to > 0 ? "LeftSwipeView" : "RightSwipeView";
                for (SwipeListener l : listeners(notify)) l.onOpen(SwipeLayout.this, side);
            }
        });
        animator.start();
    }

    private void release() {
        // At offset 0 the Right edge is picked, but the check below fails and the slide to 0
        // returns at once.
        DragEdge edge = offset > 0 ? DragEdge.Left : DragEdge.Right;
        int bw = width(edge);
        // With a 120-wide view: offset 150 slides back to 120 and opens, offset 80 slides to 0,
        // and offset exactly 120 opens with no slide.
        if (offset != 0 && bw > 0 && Math.abs(offset) >= bw) {
            int to = offset > 0 ? bw : -bw;
            if (to == offset && !open) {
                open = true;
                String side = to > 0 ? "LeftSwipeView" : "RightSwipeView";
                for (SwipeListener l : listeners(true)) l.onOpen(this, side);
            } else animateTo(to, true);
        }
        else animateTo(0, true);
    }

    /** Starts a horizontal drag once the finger has moved sideways past the touch slop towards an edge that has a view. */
    private void maybeStartDrag(MotionEvent e) {
        if (dragging) return;
        float dx = e.getX() - downX, dy = e.getY() - downY;
        // A move must pass the slop and be more sideways than vertical; otherwise the list keeps
        // it as a scroll.
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) return;
        // From rest, a drag towards an edge with no bottom view is ignored; once the row is moved,
        // both ways are allowed.
        if (offset == 0 && !bottoms.containsKey(dx > 0 ? DragEdge.Left : DragEdge.Right)) return;
        dragging = true;
        lastX = e.getX();
        if (animator != null) animator.cancel();
        // Keeps the list from taking the gesture over as a scroll mid-drag.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        setPressed(false);
        // A cancel drops any pending tap or long press in the detector.
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        gestures.onTouchEvent(cancel);
        cancel.recycle();
        for (SwipeListener l : new ArrayList<>(listeners)) l.onActionStart(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!canSwipe()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = e.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                maybeStartDrag(e);
                break;
        }
        // Once a drag starts, the children get a cancel and later moves come to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Without a swipe the layout handles touches as a plain FrameLayout.
        if (!canSwipe()) return super.onTouchEvent(e);
        if (!dragging) gestures.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = e.getY();
                dragging = false;
                setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                maybeStartDrag(e);
                if (!dragging) break;
                // The delta since the previous move, so the surface follows the finger exactly.
                int n = offset + (int) (e.getX() - lastX);
                lastX = e.getX();
                int w = getWidth();
                // Clamped to one width each way and to edges that have a view: width 400 with only
                // a Left view allows 0 to 400.
                n = Math.max(bottoms.containsKey(DragEdge.Right) ? -w : 0, Math.min(n, bottoms.containsKey(DragEdge.Left) ? w : 0));
                setOffset(n, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (dragging) {
                    dragging = false;
                    release();
                    for (SwipeListener l : new ArrayList<>(listeners)) l.onActionStop(this);
                }
                break;
        }
        // Claims the whole gesture so later moves and the release arrive here.
        return true;
    }

    /** A tap closes an open row; otherwise taps and long presses become the enclosing list's item clicks. */
    private void tap(boolean longPress) {
        setPressed(false);
        // A tap on a moved row closes it instead of clicking.
        if (offset != 0) {
            close();
            return;
        }
        if (!longPress && hasOnClickListeners()) {
            performClick();
            return;
        }
        View row = this;
        ViewParent p = getParent();
        // Climbs to the ancestor that is the list's direct child, the row view getPositionForView
        // needs.
        while (p instanceof View && !(p instanceof AdapterView)) {
            row = (View) p;
            p = p.getParent();
        }
        // Outside a list, the layout clicks or long-clicks like a plain view.
        if (!(p instanceof AdapterView)) {
            if (longPress) performLongClick(); else performClick();
            return;
        }
        AdapterView<?> list = (AdapterView<?>) p;
        int position = list.getPositionForView(row);
        Adapter adapter = list.getAdapter();
        // Unknown positions and rows the adapter reports disabled get no click.
        if (position == AdapterView.INVALID_POSITION || (adapter instanceof ListAdapter && !((ListAdapter) adapter).isEnabled(position))) return;
        long id = list.getItemIdAtPosition(position);
        // Haptic feedback only when the long-click listener consumed the press.
        if (!longPress) list.performItemClick(row, position, id);
        else if (list.getOnItemLongClickListener() != null && list.getOnItemLongClickListener().onItemLongClick(list, row, position, id))
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling runs the end listener, which clears the animator reference.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }
}
