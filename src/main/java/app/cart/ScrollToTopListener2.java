package app.cart;

import android.view.View;

import androidx.core.widget.NestedScrollView;

public final class ScrollToTopListener2 implements View.OnClickListener {
    public final NestedScrollView scrollView;

    public ScrollToTopListener2(final NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }
    
    /**
     * Jumps straight to the top without smooth scrolling.
     */
    @Override public final void onClick(final View v) {
        scrollView.scrollTo(0, 0);
    }
}
