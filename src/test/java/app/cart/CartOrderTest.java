/*
 * Drives the buying path: a product page's item rows open a quantity dialog whose accept stores a
 * purchase, the cart lists the stored purchases with prices in the chosen currency, and sending
 * the order empties the cart and starts the payment activity with the page it shows. Items that
 * are printed ask for a recipient before the order is sent; downloadable ones skip that step. The
 * static helpers build product pages from an intent, tap list rows and return the latest dialog,
 * and poll with advance(20) inside waitUntil, because rows and prices appear only as frames run.
 */
package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.BookshopTestBase;
import app.data.local.LibreriaDbHelper;
import app.network.model.User;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.PasarelaActivity;
import cu.citmatel.libreravirtual.ProductoActivity;
import cu.citmatel.r1ddl3.libreravirtual.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding to the cart on the product page, the cart screen, and the order with its
 * payment page, against the server's stand-in.
 */
public class CartOrderTest extends BookshopTestBase {

    @Test
    public void addToCartStoresRowAndCountsIt() throws Exception {
        startMain();
        logIn("add@example.org");
        ProductoActivity page = openProduct("1");
        Dialog dialog = tapRow(page.downloadsRecycler, 1);
        Spinner quantity = dialog.findViewById(R.id.cantidad_spin);
        assertTrue(quantity.isEnabled());
        // The quantity is one more than the spinner position, so position 2 adds 3 units.
        quantity.setSelection(2);
        dialog.findViewById(R.id.aceptar).performClick();

        assertEquals("Agregado al carrito.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The counter on the product page counts stored purchase rows, not units, so 3 units still
        // show as 1.
        assertEquals("1", page.cantProd.getText().toString());
        assertEquals(1, LibreriaDbHelper.getInstance(page).countPurchases());
    }

    @Test
    public void itemLimitOneLocksQuantityAndUrlItemOpensBrowser() throws Exception {
        startMain();
        logIn("rules@example.org");
        ProductoActivity page = openProduct("1");
        // Row 0 of product 1 allows only one unit, so its quantity spinner is disabled.
        assertFalse(((Spinner) tapRow(page.downloadsRecycler, 0).findViewById(R.id.cantidad_spin)).isEnabled());

        ProductoActivity online = openProduct("6");
        Dialog last = ShadowDialog.getLatestDialog();
        // Row 1 of product 6 is an item read on line; tapping it opens the browser instead of a
        // dialog.
        tapRow(online.downloadsRecycler, 1);
        Intent browser = shadowOf(online).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/la-edad-de-oro", browser.getDataString());
        // The latest dialog is still the one from before the tap, which proves that the browser
        // row opened no dialog of its own.
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void loggedOutGetsMessagesAndEmptyCart() throws Exception {
        MainActivity main = startMain();
        ProductoActivity page = openProduct("1");
        // Logged out, tapping a row opens no dialog, so tapRow returns null and only the toast is
        // shown.
        assertNull(tapRow(page.downloadsRecycler, 1));
        assertEquals("Debe iniciar sesión para poder agregar productos.", ShadowToast.getTextOfLatestToast());

        main.cantProductsLayout.performClick();
        // The cart replaces the home screen under the same fragment tag, "inicio", so it is looked
        // up by that tag.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("inicio") instanceof CartFragment);
        CartFragment cart = (CartFragment) main.getSupportFragmentManager().findFragmentByTag("inicio");
        assertEquals("Debe iniciar sesión para ver los productos en el carrito.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cart.compras_rv.getAdapter().getItemCount());
        cart.enviar.performClick();
        assertEquals("Debe iniciar sesión para poder enviar la orden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cartShowsRowsSwitchesCurrencyAndRemovesRow() throws Exception {
        startMain();
        logIn("cart@example.org");
        // Adds 3 units of product 1's second row and 1 unit of product 2's first row, which gives
        // two cart rows.
        addToCart("1", 1, 2);
        ProductoActivity page = addToCart("2", 0, 0);
        // The cart counter on the product page starts the main activity with the cart shown, so
        // that activity is built from the started intent.
        page.cantProdRl.performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        CartFragment cart = (CartFragment) main.getSupportFragmentManager().findFragmentByTag("inicio");
        waitForRows(cart.compras_rv, 2);
        assertEquals("Don Quijote de la Mancha", text(cart, 0, R.id.nombre_producto));
        // The price shows the total for the row: 42 usd for 3 units, or 14 each; switching to
        // euros gives 36, or 12 each.
        assertEquals("42 usd (3 unidades)", price(cart, 0));
        assertEquals("9.5 usd (1 unidades)", price(cart, 1));

        cart.moneda.setSelection(1);
        // The prices are worked out again after the currency switch, so the test polls until the
        // first row changes.
        waitUntil(() -> {
            advance(20);
            return price(cart, 0).equals("36 euros (3 unidades)");
        });
        assertEquals("8 euros (1 unidades)", price(cart, 1));

        // Tapping a cart row opens a confirmation for removing it; after the removal the remaining
        // row moves to position 0 and the counter drops to 1.
        Dialog confirm = tapRow(cart.compras_rv, 0);
        confirm.findViewById(R.id.aceptar).performClick();
        assertEquals("Eliminado del carrito.", ShadowToast.getTextOfLatestToast());
        waitForRows(cart.compras_rv, 1);
        assertEquals("8 euros (1 unidades)", price(cart, 0));
        assertEquals("1", ((TextView) main.findViewById(R.id.cant_prod)).getText().toString());
        assertEquals(1, cart.db.countPurchases());
    }

    @Test
    public void downloadableOrderGoesAtOnceToPaymentPage() throws Exception {
        MainActivity main = startMain();
        logIn("order@example.org");
        CartFragment cart = openCart(main);
        cart.enviar.performClick();
        // An empty cart refuses to send the order and shows a toast instead.
        assertEquals("Debe añadir algún producto al carro.", ShadowToast.getTextOfLatestToast());

        addToCart("1", 0, 0);
        cart = openCart(main);
        cart.enviar.performClick();
        // The page for the payment activity is an HTML table whose amounts have two decimals and
        // an upper-case currency.
        Intent payment = waitForPayment(main, cart);
        String page = payment.getStringExtra("pagina");
        assertTrue(page.contains("Don Quijote de la Mancha (EPUB)</td><td>1</td><td>5.00 USD"));

        PasarelaActivity pasarela = Robolectric.buildActivity(PasarelaActivity.class, payment).setup().get();
        // The payment activity loads the page handed to it into its web view unchanged.
        assertEquals(page, shadowOf((WebView) pasarela.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        pasarela.findViewById(R.id.back).performClick();
        assertTrue(pasarela.isFinishing());
    }

    @Test
    public void loggedInUserOrdersAfterStoredTokenIsRenewed() throws Exception {
        MainActivity main = startMain();
        logIn("renewed@example.org");
        String before = store().getToken().getAccessToken();
        // Expires the server's tokens and the stored one, so the next request must renew the token
        // first; the changed access token below shows that it did.
        CatalogueTest.expire();
        addToCart("1", 0, 0);
        assertFalse(before.equals(store().getToken().getAccessToken()));
        CartFragment cart = openCart(main);
        cart.enviar.performClick();
        // The order page carries the email of the logged-in user, which proves the order was sent
        // for that account.
        assertTrue(waitForPayment(main, cart).getStringExtra("pagina").contains("renewed@example.org"));
    }

    @Test
    public void orderWithPrintedItemGoesToChosenRecipient() throws Exception {
        MainActivity main = startMain();
        User user = logIn("recipient@example.org");
        // Seven of an item whose limit is five, as the quantity dialog offers.
        addToCart("2", 0, 6);
        CartFragment cart = openCart(main);
        cart.moneda.setSelection(1);
        cart.enviar.performClick();
        Dialog select = ShadowDialog.getLatestDialog();
        // A printed item makes sending open the recipient chooser before the order leaves.
        Spinner recipients = select.findViewById(R.id.dest_spin);

        select.findViewById(R.id.add_dest).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        int[] fields = {R.id.nombre, R.id.pais, R.id.region, R.id.estado, R.id.ciudad, R.id.direccion,
                R.id.codigo, R.id.telefono};
        // Field i gets the text "Campo i", in the order of the fields array; the address line
        // asserted below uses these indexes.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) add.findViewById(fields[i])).setText("Campo " + i);
        }
        add.findViewById(R.id.aceptar).performClick();
        assertEquals("Destinatario agregado.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, LibreriaDbHelper.getInstance(main).getDestinations(user.getId()).size());
        // The newly added recipient becomes the chooser's selection at position 0, once the
        // spinner has been refilled.
        waitUntil(() -> {
            advance(20);
            return recipients.getSelectedItemPosition() == 0;
        });

        select.findViewById(R.id.aceptar).performClick();
        Intent payment = waitForPayment(main, cart);
        assertFalse(select.isShowing());
        // 7 units at 8 euros each total 56.00; the recipient line reads name, address, city,
        // country and phone, which are fields 0, 5, 4, 1 and 7.
        assertTrue(payment.getStringExtra("pagina").contains("Rústica)</td><td>7</td><td>56.00 EURO"));
        assertTrue(payment.getStringExtra("pagina").contains("Destinatario: Campo 0, Campo 5, Campo 4, Campo 1, tel. Campo 7"));
    }

    @Test
    public void recipientDialogRefusesEmptyFieldAndNoChoice() throws Exception {
        MainActivity main = startMain();
        logIn("empty@example.org");
        addToCart("2", 0, 0);
        CartFragment cart = openCart(main);
        cart.enviar.performClick();
        Dialog select = ShadowDialog.getLatestDialog();
        // Accepting with no recipient chosen keeps the chooser open and shows a toast.
        select.findViewById(R.id.aceptar).performClick();
        assertEquals("Debe seleccionar un destinatario.", ShadowToast.getTextOfLatestToast());
        assertTrue(select.isShowing());

        select.findViewById(R.id.add_dest).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // An empty add dialog marks the name first and stays open, and the cart's recipient list
        // stays empty.
        add.findViewById(R.id.aceptar).performClick();
        EditText name = add.findViewById(R.id.nombre);
        assertEquals(main.getString(R.string.error_field_required), name.getError().toString());
        assertTrue(add.isShowing());
        assertEquals(0, cart.listdestinos.size());
    }

    /**
     * Opens the product page and waits for its item rows.
     */
    static ProductoActivity openProduct(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductoActivity.class).putExtra("id", id);
        ProductoActivity page = Robolectric.buildActivity(ProductoActivity.class, intent).setup().get();
        // Polls until the item list has at least one child, moving the clock on by 20 on each
        // pass, so that tapRow can find rows by child index.
        waitUntil(() -> {
            advance(20);
            return page.downloadsRecycler.getChildCount() > 0;
        });
        return page;
    }

    /**
     * Adds a product page's item row to the cart with the quantity at the spinner's position.
     */
    static ProductoActivity addToCart(String id, int row, int quantity) {
        ProductoActivity page = openProduct(id);
        Dialog dialog = tapRow(page.downloadsRecycler, row);
        ((Spinner) dialog.findViewById(R.id.cantidad_spin)).setSelection(quantity);
        dialog.findViewById(R.id.aceptar).performClick();
        return page;
    }

    /**
     * Taps a list row; answers the latest dialog.
     */
    static Dialog tapRow(RecyclerView list, int row) {
        // The child index equals the adapter position only while every row is laid out. The
        // returned dialog is whatever was shown last, which can be an older dialog or null if the
        // tap opened none.
        list.getChildAt(row).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Shows the cart through the drawer's "carro" entry and waits for its rows.
     */
    static CartFragment openCart(MainActivity main) {
        CartFragment cart = (CartFragment) open(main, R.id.carro);
        // The cart's row count is known from its item list, so this waits until the list shows
        // exactly that many rows.
        waitForRows(cart.compras_rv, cart.cartItems.size());
        return cart;
    }

    /**
     * Waits for an exact child count, so it also catches a list that is still shrinking after a
     * removal.
     */
    static void waitForRows(RecyclerView list, int rows) {
        waitUntil(() -> {
            advance(20);
            return list.getChildCount() == rows;
        });
    }

    static String price(CartFragment cart, int row) {
        return text(cart, row, R.id.precio);
    }

    static String text(CartFragment cart, int row, int id) {
        // Reads the row by child index, which relies on all rows being laid out, as waitForRows
        // ensures.
        return ((TextView) cart.compras_rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Waits for the order's answer: the payment page started and the cart emptied.
     */
    static Intent waitForPayment(MainActivity main, CartFragment cart) {
        // The cart items are cleared when the order's answer arrives, so an empty list marks the
        // end of the request. After that the stored purchases, the loading dialog and the started
        // activity are checked.
        waitUntil(() -> cart.cartItems.isEmpty());
        assertEquals(0, cart.db.countPurchases());
        assertFalse(cart.loadingDialog.isShowing());
        Intent payment = shadowOf(main).getNextStartedActivity();
        assertEquals(PasarelaActivity.class.getName(), payment.getComponent().getClassName());
        return payment;
    }
}
