package com.zallador.xuebacamera.ImageViewer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transform of the viewers' pagers (set with reverse drawing order): the page leaving to the
 * left slides away as usual, while the page coming from the right stays in place underneath and
 * fades in. Pages are never scaled.
 */
public class ImagePageViewTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            // Off screen.
            page.setAlpha(0f);
            page.setTranslationX(0f);
        } else if (position <= 0) {
            // The current page, or the one leaving to the left: default slide.
            page.setAlpha(1f);
            page.setTranslationX(0f);
        } else {
            // The page coming from the right: cancel the slide and fade it in.
            page.setAlpha(1f - position);
            page.setTranslationX(page.getWidth() * -position);
        }
    }
}
