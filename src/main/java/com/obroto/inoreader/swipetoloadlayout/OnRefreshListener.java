// Callbacks of SwipeToLoadLayout's pull-down refresh: onPrepare when a pull starts, onRefresh once it is released past the header.
package com.obroto.inoreader.swipetoloadlayout;

/**
 * onPrepare fires for every pull, even pulls let go too early.
 */
public interface OnRefreshListener {
    void onPrepare();
    void onRefresh();
}
