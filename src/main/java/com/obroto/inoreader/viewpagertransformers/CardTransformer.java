package com.obroto.inoreader.viewpagertransformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transformer of the article pagers: the next page slides in like a card laid over the
 * current one, which stays in place, shrinks a little and fades into the pager's dark background.
 * Set with drawing order first to last, so the page on the right is drawn over the one it covers.
 */
public class CardTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.9f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        // Values set here stay on the view, so pages off screen or settled are reset to plain;
        // otherwise a page would keep the scale and fade from its last drag.
        if (position <= -1f || position >= 1f || position == 0f) {
            // Off screen or settled: the page is drawn as it is.
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
            page.setAlpha(1f);
        } else if (position < 0f) {
            // The page being covered: it is held in place against the pager's scroll, shrinking
            // and fading as the next card covers it (position goes from 0 to -1).
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f + position);
            // Cancels the pager's scroll of position * width, so the covered page stays where it
            // is.
            page.setTranslationX(-position * page.getWidth());
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(MIN_ALPHA + (1f - MIN_ALPHA) * (1f + position));
        } else {
            // The covering card slides in at full size with the pager's scroll.
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
            page.setAlpha(1f);
        }
    }
}
