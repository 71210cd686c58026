/*
 * Confirms removal of one cart item. It deletes the purchase row by the item's id, refreshes the
 * product-count label from the database, drops the item from cartItems, tells the list adapter
 * that one row is gone, and closes the confirmation dialog.
 */
package app.cart;

import android.app.Dialog;
import android.view.View;

import app.data.local.CartItem;
import lib.ui.UiUtils;

public final class RemoveCartItemClickListener implements View.OnClickListener {
    public final CartFragment.CartItemAdapter.CartItemHolder holder;
    public final int position;
    public final Dialog dialog;

    public RemoveCartItemClickListener(CartFragment.CartItemAdapter.CartItemHolder holder, int position, Dialog dialog) {
        this.holder = holder;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        CartFragment.CartItemAdapter.CartItemHolder holder = this.holder;
        int position = this.position;
        Dialog dialog = this.dialog;

        // The item is read before the list removal below because its id is needed for the delete;
        // the position was fixed when this listener was built.
        CartItem cartItem = holder.cartAdapter.cartFragment.cartItems.get(position);
        holder.cartAdapter.cartFragment.db.deletePurchase(cartItem.id);
        // The count is read after the delete, so the label already reflects the removed item.
        holder.cartAdapter.cartFragment.cant_prod.setText(Integer.toString(holder.cartAdapter.cartFragment.db.countPurchases()));
        holder.cartAdapter.cartFragment.cartItems.remove(position);
        holder.cartAdapter.cartFragment.cartItemAdapter.notifyItemRangeRemoved(position, 1);
        UiUtils.showMessage(holder.cartAdapter.cartFragment.context, "Eliminado del carrito.");
        dialog.dismiss();
    }
}
