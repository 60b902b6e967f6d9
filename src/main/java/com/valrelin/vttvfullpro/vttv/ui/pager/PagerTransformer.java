package com.valrelin.vttvfullpro.vttv.ui.pager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transition of the book pager: the page in view is opaque and a page fades out as it
 * slides away, fully transparent one page width off (position -1 or 1).
 */
class PagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0f);
        } else {
            page.setAlpha(1f - Math.abs(position));
        }
    }
}
