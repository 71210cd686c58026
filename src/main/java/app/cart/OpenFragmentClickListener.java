/*
 * Click handler that swaps a new ProductsFragment into the content_frame container of the
 * RegisterFragment's activity. The replace transaction is committed without being added to the
 * back stack.
 */
package app.cart;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cu.citmatel.r1ddl3.libreravirtual.R;

import java.util.Objects;

public final class OpenFragmentClickListener implements View.OnClickListener {
    public final RegisterFragment fragment;

    public OpenFragmentClickListener(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        RegisterFragment fragment = this.fragment;
        // The fragment must be attached to an activity when clicked, since getActivity() supplies
        // the fragment manager.
        FragmentManager manager = fragment.getActivity().getSupportFragmentManager();
        ProductsFragment productsFragment = new ProductsFragment();
        Objects.requireNonNull(manager);
        // Put the products screen into the content frame
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.content_frame, productsFragment, null);
        ft.commit();
    }
}
