/*
 * On any click, scrolls the given NestedScrollView immediately to offset (0, 0), its top and
 * leftmost position, without animating.
 */
package app.cart;

import android.view.View;

import androidx.core.widget.NestedScrollView;

public final class ScrollToTopOnClickListener implements View.OnClickListener {
    public final NestedScrollView scrollView;

    public ScrollToTopOnClickListener(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public final void onClick(View view) {
        scrollView.scrollTo(0, 0);
    }
}
