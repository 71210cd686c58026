package app.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import cu.citmatel.r1ddl3.libreravirtual.R;

public final class ScrollToTopListener implements View.OnClickListener {
    public final ViewPager viewPager;

    /**
     * Scrolls every page that the pager has created back to the top; each has an R.id.scroll view.
     */
    @Override
    public final void onClick(View view) {
        ViewPager viewPager = this.viewPager;
        for (int i = 0; i < viewPager.getChildCount(); i++)
            viewPager.getChildAt(i).findViewById(R.id.scroll).scrollTo(0, 0);
    }

    public ScrollToTopListener(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
