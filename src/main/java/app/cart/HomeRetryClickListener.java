/*
 * Retry button for ProductsFragment. It hides the error layout and shows progress, then either
 * sends a token request or reloads directly. loadCategories is called through a cast, so the
 * fragment's context must be a MainActivity.
 */
package app.cart;

import android.view.View;

import app.network.model.TokenRequest;

import cu.citmatel.libreravirtual.MainActivity;

/**
 * Retry for the products screen: refreshes an expired token through HomeTokenCallback, otherwise
 * reloads categories and then typologies or products.
 */
public final class HomeRetryClickListener implements View.OnClickListener {

    public final ProductsFragment fragment;


    public HomeRetryClickListener(ProductsFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onClick(View v) {
        ProductsFragment f = fragment;
        f.errorLayout.setVisibility(View.GONE);
        f.progressBar.setVisibility(View.VISIBLE);
        if (f.session.isExpired()) {
            // The request sends the session's refresh token and client id. HomeTokenCallback runs
            // the same loading sequence after it succeeds.
            f.apiService.postToken(
              new TokenRequest(2L, f.session.getRefreshToken(),
              f.session.getClientId())
              ).enqueue(new HomeTokenCallback(f));
        } else {
            ((MainActivity) f.context).loadCategories();
            // Typologies load first when none are held; otherwise only products reload.
            if (f.typologies.size() == 0) {
                f.loadTypologies();
            } else {
                f.loadProducts();
            }
        }
    }
}
