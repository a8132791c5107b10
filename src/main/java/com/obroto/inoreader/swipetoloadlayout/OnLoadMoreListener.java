// Callbacks of SwipeToLoadLayout's pull-up load-more: onPrepare when a pull starts, onLoadMore once it is released past the footer.
package com.obroto.inoreader.swipetoloadlayout;

/**
 * onPrepare fires for every pull, even pulls let go too early.
 */
public interface OnLoadMoreListener {
    void onPrepare();
    void onLoadMore();
}
