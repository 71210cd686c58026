package app.ui;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import cu.citmatel.libreravirtual.InfoActivity;

public final class ScrollVisibilityListener implements NestedScrollView.OnScrollChangeListener {
    public final InfoActivity.InfoPagerAdapter owner;

    // Shows the banner once scrolled below 1000px and hides it again above that
    @Override
    public final void onScrollChange(NestedScrollView nestedScrollView, int i, int i2, int i3, int i4) {
        // i2 is the new vertical scroll offset; exactly 1000 counts as the upper, hidden side.
        boolean visible;
        if (i2 > 1000) {
            // loaded records whether the banner is currently shown, so visibility changes only
            // when the threshold is crossed.
            if (owner.activity.loaded) {
                return;
            }
            owner.activity.topBanner.setVisibility(View.VISIBLE);
            visible = true;
        } else {
            if (!owner.activity.loaded) {
                return;
            }
            owner.activity.topBanner.setVisibility(View.INVISIBLE);
            visible = false;
        }
        owner.activity.loaded = visible;
    }

    public ScrollVisibilityListener(InfoActivity.InfoPagerAdapter owner) {
        this.owner = owner;
    }
}
