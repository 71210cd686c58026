/*
 * Each submit builds a fresh SearchFragment instead of updating the one already shown.
 */
package app.ui;

import android.os.Bundle;

import androidx.appcompat.widget.SearchView;

import cu.citmatel.libreravirtual.MainActivity;

import app.cart.SearchFragment;

/**
 * MainActivity's search box: a submitted query is shown in SearchFragment under the "buscar"
 * argument and tag, as MainActivity does for a "buscar" start.
 */
public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final MainActivity mainActivity;

    @Override
    public final boolean onQueryTextSubmit(String query) {
        SearchFragment fragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString("buscar", query);
        fragment.setArguments(bundle);
        mainActivity.showFragment(fragment, "buscar");
        // Returning false lets the SearchView also run its default submit handling.
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Typing alone triggers nothing; returning false leaves default handling to the
        // SearchView.
        return false;
    }

    public SearchQueryListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
