package app.cart;

import android.app.Dialog;
import android.view.View;

import app.data.local.CartItem;
import common.ui.ToastHelper;

/**
 * Deletes one cart item from the database and the list, then refreshes the total and the list.
 */
public final class RemoveCartItemClickListener implements View.OnClickListener {
    public final CartFragment.CartAdapter.CartItemHolder holder;
    public final int position;
    public final Dialog dialog;

    public RemoveCartItemClickListener(CartFragment.CartAdapter.CartItemHolder holder, int position, Dialog dialog) {
        this.holder = holder;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        CartFragment.CartAdapter.CartItemHolder holder = this.holder;
        int position = this.position;
        Dialog dialog = this.dialog;

        // The item is read by position before the list entry is removed.
        CartItem cartItem = holder.cartAdapter.cartFragment.cartItems.get(position);
        holder.cartAdapter.cartFragment.cartDatabase.delete(cartItem.id);
        // The total is taken from the database after the delete, so it already excludes this item.
        holder.cartAdapter.cartFragment.totalView.setText(Integer.toString(holder.cartAdapter.cartFragment.cartDatabase.getTotal()));
        holder.cartAdapter.cartFragment.cartItems.remove(position);
        holder.cartAdapter.cartFragment.cartAdapter.a.d(position, 1);
        ToastHelper.show(holder.cartAdapter.cartFragment.context, "Eliminado del carrito.");
        dialog.dismiss();
    }
}
