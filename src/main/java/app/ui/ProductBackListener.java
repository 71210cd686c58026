/*
 * Routes a click on its view to ProductoActivity's onBackPressed, so the on-screen back control
 * acts exactly like the system back key.
 */
package app.ui;

import android.view.View;

import cu.citmatel.libreravirtual.ProductoActivity;

public final class ProductBackListener implements View.OnClickListener {
    public final ProductoActivity productoActivity;

    @Override
    public final void onClick(View view) {
        productoActivity.onBackPressed();
    }

    public ProductBackListener(ProductoActivity productoActivity) {
        this.productoActivity = productoActivity;
    }
}
