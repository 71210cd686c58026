/*
 * Jumps the given NestedScrollView straight back to offset (0, 0) on each click of the view it
 * listens to.
 */
package app.cart;

import android.view.View;

import androidx.core.widget.NestedScrollView;

public final class ScrollToTopListener implements View.OnClickListener {

    public final NestedScrollView scrollView;

    @Override
    public final void onClick(View v) {
        scrollView.scrollTo(0, 0);
    }

    public ScrollToTopListener(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }
}
