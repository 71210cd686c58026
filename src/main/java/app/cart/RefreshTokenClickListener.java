/*
 * Retry handler for SearchFragment's error screen. It hides the error layout and shows the
 * progress bar, then loads products directly while the token is valid. If the token has expired,
 * it first renews it through TokenResponseCallback, which reloads products on success and shows
 * the error layout again on failure.
 */
package app.cart;

import android.view.View;

import app.network.model.TokenRequest;

public final class RefreshTokenClickListener implements View.OnClickListener {
    public final SearchFragment fragment;

    public RefreshTokenClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        SearchFragment fragment = this.fragment;
        fragment.errorLayout.setVisibility(View.GONE);
        fragment.progressBar.setVisibility(View.VISIBLE);
        if (fragment.token.isExpired()) {
            fragment.api.postToken(new TokenRequest(2L,
                    fragment.token.getAccessToken(),
                    fragment.token.getRefreshToken()))
                    .enqueue(new TokenResponseCallback(fragment));
        } else {
            fragment.loadProducts();
        }
    }
}
