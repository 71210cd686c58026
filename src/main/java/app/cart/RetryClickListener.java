/*
 * Retry handler for a CategoryProductsFragment: it hides the error layout and shows the progress
 * bar, then either refreshes an expired session first or loads the products straight away.
 */
package app.cart;

import android.view.View;

import app.network.model.TokenRequest;

public final class RetryClickListener
    implements android.view.View.OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        fragment.errorLayout.setVisibility(View.GONE);
        fragment.progressBar.setVisibility(View.VISIBLE);
        // An expired session goes through TokenRefreshCallback, which loads the products itself
        // once the refresh succeeds.
        if(fragment.session.isExpired())
            fragment.api.postToken(new TokenRequest(2L, fragment.session.getAccessToken(), fragment.session.getRefreshToken())).enqueue(new TokenRefreshCallback(fragment));
        else
            fragment.loadProducts();
    }

    public final CategoryProductsFragment fragment;

    public RetryClickListener(CategoryProductsFragment fragment)
    {
        this.fragment = fragment;
    }
}
