/*
 * Each click replaces the contents of content_frame with a new ProductsFragment through the login
 * fragment's activity, without adding to the back stack. The fragment must be attached, or
 * getActivity returns null.
 */
package app.cart;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cu.citmatel.r1ddl3.libreravirtual.R;

public final class ReplaceFragmentListener implements View.OnClickListener {
    public final LoginFragment fragment;

    public ReplaceFragmentListener(final LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(final View v) {
        FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
        ProductsFragment productsFragment = new ProductsFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, productsFragment, null);
        transaction.commit();
    }
}
