// SwipeLayout.SwipeListener that does nothing, for listeners that only need a few of its callbacks.
package com.obroto.inoreader.swipelist;

/**
 * Every method is empty, so a subclass overrides only the callbacks it needs and never has to call
 * super.
 */
public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override public void onStartOpen(SwipeLayout layout) {}
    @Override public void onOpen(SwipeLayout layout, String side) {}
    @Override public void onStartClose(SwipeLayout layout) {}
    @Override public void onClose(SwipeLayout layout) {}
    @Override public void onActionStart(SwipeLayout layout) {}
    @Override public void onActionStop(SwipeLayout layout) {}
}
