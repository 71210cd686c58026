/*
 * Adds the variant picked in ProductoActivity's dialog to the local SQLCipher cart database and
 * refreshes the cart counter. One row joins fields of the chosen ProductItem with the id and name
 * of the activity's current product, the spinner's quantity and the user's email, and it is
 * written in a single transaction. On success the counter label updates, a toast confirms and the
 * dialog closes. On failure only an error toast appears and the dialog stays open.
 */
package app.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import cu.citmatel.libreravirtual.ProductoActivity;

import app.network.model.ProductItem;
import app.network.model.User;

import net.sqlcipher.database.SQLiteDatabase;

public final class AddToCartListener implements View.OnClickListener {
    public final ProductoActivity.ProductAdapter.ProductHolder owner;
    public final ProductItem product;
    public final Spinner quantitySpinner;
    public final User user;
    public final Dialog dialog;

    @Override
    public final void onClick(View view) {
        ProductoActivity activity = owner.adapter.activity;
        long originalId = product.getId();
        // The parent product's id must be a decimal integer string, or parseInt throws before the
        // transaction starts.
        int productId = Integer.parseInt(activity.product.getId());
        String typologyId = product.getTypologyId();
        String productName = activity.product.getName();
        String formatName = product.getFormatName();
        String format = product.getFormat();
        String priceUsd = product.getPriceUsd();
        String priceCup = product.getPriceCup();
        String downloadable = product.getDownloadable();
        // The spinner position indexes activity.quantities, so the two must match in length and
        // order; position 2 picks quantities[2].
        int quantity = activity.quantities[quantitySpinner.getSelectedItemPosition()];
        String email = user.getEmail();
        SQLiteDatabase db = activity.cartDbHelper.getWritableDatabase("YOUR_DB_PASSPHRASE");
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("id_original", Long.valueOf(originalId));
            values.put("id_producto", Integer.valueOf(productId));
            values.put("id_typologia", typologyId);
            values.put("nombre_prod", productName);
            values.put("price_cup", priceCup);
            values.put("price_usd", priceUsd);
            values.put("formato", format);
            values.put("nombre_formato", formatName);
            values.put("descargable", downloadable);
            values.put("cantidad", Integer.valueOf(quantity));
            values.put("correo", email);
            // 5 replaces an existing row on conflict
            db.insertWithOnConflict("dat_compra", null, values, 5);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.context, "Ha ocurrido un error.", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            db.endTransaction();
        }
        // The count is read again from the database after the commit, not incremented locally.
        activity.cantProd.setText(Integer.toString(activity.cartDbHelper.countPurchases()));
        Toast.makeText(activity.context, "Agregado al carrito.", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    public AddToCartListener(ProductoActivity.ProductAdapter.ProductHolder owner, ProductItem product, Spinner quantitySpinner, User user, Dialog dialog) {
        this.owner = owner;
        this.product = product;
        this.quantitySpinner = quantitySpinner;
        this.user = user;
        this.dialog = dialog;
    }
}
