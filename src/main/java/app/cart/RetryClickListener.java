package app.cart;

import android.view.View;

import app.network.model.TokenRequest;

public final class RetryClickListener
    implements android.view.View.OnClickListener
{

    @Override
    public final void onClick(View view1)
    {
        ProductsFragment2 productsfragment2 = fragment;
        productsfragment2.errorLayout.setVisibility(View.GONE);
        productsfragment2.progressBar.setVisibility(View.VISIBLE);
        // An expired session is refreshed first; TokenRefreshCallback loads the products on
        // success. Otherwise the products load directly.
        if(productsfragment2.session.isExpired())
            productsfragment2.api.postToken(new TokenRequest(2L, productsfragment2.session.getAccessToken(), productsfragment2.session.getRefreshToken())).enqueue(new TokenRefreshCallback(productsfragment2));
        else
            productsfragment2.loadProducts();
    }

    public final ProductsFragment2 fragment;

    public RetryClickListener(ProductsFragment2 productsfragment2)
    {
        fragment = productsfragment2;
    }
}
