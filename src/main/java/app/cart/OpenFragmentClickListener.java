package app.cart;

import android.view.View;

import cu.citmatel.r1ddl3.libreravirtual.R;

import java.util.Objects;

/**
 * Replaces the content frame with a new ProductsFragment on every click.
 */
public final class OpenFragmentClickListener implements View.OnClickListener {
    public final RegisterFragment fragment;

    public OpenFragmentClickListener(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        RegisterFragment fragment = this.fragment;
        b.m.a.j manager = fragment.e().m();
        ProductsFragment productsFragment = new ProductsFragment();
        // Throws NullPointerException before any transaction is built if the manager is null.
        Objects.requireNonNull((b.m.a.k) manager);
        // Put the products screen into the content frame
        b.m.a.a_2 ft = new b.m.a.a_2((b.m.a.k) manager);
        ft.e(R.id.content_frame, productsFragment, null);
        ft.d();
    }
}
