/*
 * Deletes one stored recipient when its confirm button is clicked, then drops it from the
 * fragment's list and adapter and closes the dialog. The database row is deleted first, inside a
 * transaction. The in-memory list and the adapter change only if that delete throws nothing, so
 * the screen never loses a row the database still holds.
 */
package app.cart;

import android.app.Dialog;
import android.view.View;

import app.cart.ProfileFragment.RecipientAdapter.RecipientHolder;

import lib.ui.UiUtils;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public final class DeleteRecipientListener implements View.OnClickListener {

    /**
     * Index into the fragment's recipients list, fixed when the listener is built. It must still
     * point at the same recipient when the click arrives.
     */
    public final int position;
    public final RecipientHolder holder;
    public final Dialog dialog;


    public DeleteRecipientListener(
      RecipientHolder holder,
      int position,
      Dialog dialog
    ) {
        this.holder = holder;
        this.position = position;
        this.dialog = dialog;
    }


    @Override
    public final void onClick(View v) {
        RecipientHolder h = holder;
        int p = position;
        Dialog d = dialog;
        ProfileFragment f = h.adapter.fragment;
        SQLiteOpenHelper store = f.store;
        int recipientId = f.recipients.get(p).getId();
        SQLiteDatabase db = store.getWritableDatabase("DATABASE_PASSWORD");
        db.beginTransaction();
        try {
            db.delete("dat_destinatarios", "id = ?",
              new String []{Integer.toString(recipientId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The recipient stays stored, so it stays listed too.
            UiUtils.showMessage(f.context, "Ha ocurrido un error.");
            // The finally block still runs endTransaction before this return. With no success
            // mark, the delete is rolled back and the dialog stays open.
            return;
        } finally {
            db.endTransaction();
        }
        f.recipients.remove(p);
        f.adapter.notifyItemRangeRemoved(p, 1);
        UiUtils.showMessage(f.context, "Destinatario eliminado.");
        d.dismiss();
    }

}
