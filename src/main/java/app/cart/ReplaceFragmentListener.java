package app.cart;

import android.view.View;

import cu.citmatel.r1ddl3.libreravirtual.R;

/**
 * Click handler on the login screen that shows a new ProductsFragment in R.id.content_frame.
 */
public final class ReplaceFragmentListener implements View.OnClickListener {
    public final LoginFragment fragment;

    public ReplaceFragmentListener(final LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(final View v) {
        b.m.a.j fragmentManager = fragment.e().m();
        ProductsFragment productsFragment = new ProductsFragment();
        b.m.a.a_2 transaction = new b.m.a.a_2((b.m.a.k) fragmentManager);
        transaction.e(R.id.content_frame, productsFragment, null);
        transaction.d();
    }
}
