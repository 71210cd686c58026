package app.ui;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import cu.citmatel.libreravirtual.InfoActivity;

public final class ScrollVisibilityListener implements NestedScrollView.OnScrollChangeListener {
    public final InfoActivity.InfoPagerAdapter owner;

    // Shows the banner once scrolled below 1000px and hides it again above that
    @Override
    public final void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // scrollY is the new vertical scroll offset; exactly 1000 counts as the upper, hidden side.
        boolean visible;
        if (scrollY > 1000) {
            // bannerShown records whether the banner is currently shown, so visibility changes only
            // when the threshold is crossed.
            if (owner.activity.bannerShown) {
                return;
            }
            owner.activity.topBanner.setVisibility(View.VISIBLE);
            visible = true;
        } else {
            if (!owner.activity.bannerShown) {
                return;
            }
            owner.activity.topBanner.setVisibility(View.INVISIBLE);
            visible = false;
        }
        owner.activity.bannerShown = visible;
    }

    public ScrollVisibilityListener(InfoActivity.InfoPagerAdapter owner) {
        this.owner = owner;
    }
}
