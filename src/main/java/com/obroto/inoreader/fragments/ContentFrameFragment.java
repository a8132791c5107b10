package com.obroto.inoreader.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The article page inside a fragment's pager: PageFragment's and DiscoverContent's. It is
 * ContentFragment's page, with the bars, the top bar's opacity and the older articles taken from
 * the parent PageFragment; under another parent the page has no bars to move.
 */
public class ContentFrameFragment extends ContentFragment {

    public static Fragment newInstance(int idx) {
        return withIndex(new ContentFrameFragment(), idx);
    }

    /**
     * Returns null when the parent is not a PageFragment, or when there is no parent at all, since
     * instanceof is false for null. Every caller below checks for null.
     */
    PageFragment pageFragment() {
        return getParentFragment() instanceof PageFragment ? (PageFragment) getParentFragment() : null;
    }

    @Override
    void showBars() {
        PageFragment pf = pageFragment();
        if (pf != null) {
            pf.showTopBar();
            pf.showButtonBar();
        }
    }

    @Override
    void hideBars() {
        PageFragment pf = pageFragment();
        if (pf != null) {
            pf.hideTopBar();
            pf.hideButtonBar();
        }
    }

    /**
     * Null here means there is no host top bar to work on.
     */
    @Override
    View hostTopBar() {
        PageFragment pf = pageFragment();
        return pf != null ? pf.topBar : null;
    }

    @Override
    View hostBackForm() {
        PageFragment pf = pageFragment();
        return pf != null ? pf.llTopBackForm : null;
    }

    /**
     * Under any other parent there is nothing older to load, so this does nothing.
     */
    @Override
    void downloadOlder() {
        PageFragment pf = pageFragment();
        if (pf != null) pf.DownloadOlderArticles();
    }
}
