package app.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import cu.citmatel.r1ddl3.libreravirtual.R;

public final class ScrollToTopListener implements View.OnClickListener {
    public final ViewPager viewPager;

    /**
     * Requires three created pager children, each with an R.id.scroll view; otherwise getChildAt
     * returns null and this throws.
     */
    @Override
    public final void onClick(View view) {
        ViewPager viewPager = this.viewPager;
        viewPager.getChildAt(0).findViewById(R.id.scroll).scrollTo(0, 0);
        viewPager.getChildAt(1).findViewById(R.id.scroll).scrollTo(0, 0);
        viewPager.getChildAt(2).findViewById(R.id.scroll).scrollTo(0, 0);
    }

    public ScrollToTopListener(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
