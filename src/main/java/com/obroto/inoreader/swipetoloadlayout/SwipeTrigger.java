// What SwipeToLoadLayout tells its header and footer views as a pull goes on, so they can show its state.
package com.obroto.inoreader.swipetoloadlayout;

/**
 * Views not implementing this get no calls. setRefreshing(true) also sends onPrepare and onStart
 * without any pull.
 */
public interface SwipeTrigger {
    /** A pull has started. */
    void onPrepare();
    /** The pull is now distance px long; past is true when letting go would start the refresh or load. */
    void onMove(int distance, boolean past);
    /** Refreshing or loading has started. */
    void onStart();
    /** Refreshing or loading has finished; the view is about to slide away. */
    void onComplete();
    /** The view is hidden again. */
    void onReset();
}
