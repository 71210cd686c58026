/*
 * Robolectric tests of the purchased-products screen, opened from MainActivity's drawer and backed
 * by the inherited test server. Each test first places orders with buy, which logs a user in and
 * posts an order through the app's own ApiInterface. It then opens DownloadsFragment with open and
 * polls the fragment's views with waitUntil until the background load settles. The tests read and
 * set the fragment's package-visible fields directly: downloadsList, progressBar, emptyView,
 * errorView, items, api and token. openWithServerDown and retry stop and restart the server around
 * the error view's retry button, so they must be used as a pair.
 */
package app.cart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import app.BookshopTestBase;
import app.data.local.LibreriaDbHelper;
import app.network.ApiClient;
import app.network.model.Order;
import app.network.model.OrderItem;
import app.network.model.Product;
import app.network.model.Session;
import app.network.model.User;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends BookshopTestBase {

    @Test
    public void drawerEntryListsPurchasedProducts() throws Exception {
        MainActivity main = startMain();
        buy("lista@correo.cu", true, "101", "401");
        DownloadsFragment fragment = (DownloadsFragment) open(main, R.id.descargas);

        // The fetch runs in the background, so the test polls the row count rather than checking
        // right after open.
        waitUntil(() -> fragment.downloadsList.getChildCount() == 2);
        assertEquals(View.VISIBLE, fragment.downloadsList.getVisibility());
        assertEquals(View.GONE, fragment.progressBar.getVisibility());
        // The row shows the product's language code as a Spanish label; the second row expects the
        // label for English.
        assertRow(fragment, 0, "Don Quijote de la Mancha", "EPUB", "Idioma: Español");
        assertRow(fragment, 1, "Atlas del cuerpo humano", "APK", "Idioma: Inglés");

        // Another language code, or none, clears the label that the recycled row showed.
        fragment.items = Arrays.asList(new Gson().fromJson("[{\"name\": \"Hamlet\", \"format\": \"PDF\","
                + " \"language\": \"fr\"}, {\"name\": \"Ismaelillo\", \"format\": \"PDF\"}]", Product[].class));
        // notifyDataSetChanged rebinds the rows already on screen with the new items, and
        // advance(100) lets that layout pass run before the rows are read.
        fragment.downloadsList.getAdapter().notifyDataSetChanged();
        advance(100);
        // Both a code with no label here ("fr") and a missing language must leave the language
        // view empty, not showing the previous row's text.
        assertRow(fragment, 0, "Hamlet", "PDF", "");
        assertRow(fragment, 1, "Ismaelillo", "PDF", "");
    }

    @Test
    public void rowDownloadSavesFileInDownloadsFolder() throws Exception {
        MainActivity main = startMain();
        buy("descarga@correo.cu", true, "101");
        DownloadsFragment fragment = (DownloadsFragment) open(main, R.id.descargas);
        waitUntil(() -> fragment.downloadsList.getChildCount() == 1);

        // This is the file the download should produce; the dialog title checked below carries the
        // same name.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "don-quijote.epub");
        fragment.downloadsList.getChildAt(0).findViewById(R.id.download).performClick();
        // The wait needs both conditions: the latest dialog must be the download's ProgressDialog,
        // and it must already be dismissed, which only happens after the copy ends.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("don-quijote.epub", shadowOf(dialog).getTitle().toString());
        // A progress of 100 shows the whole body was counted before the dialog closed.
        assertEquals(100, dialog.getProgress());
        // The saved file is compared byte for byte with the resource the server sends for id 101.
        assertArrayEquals(getClass().getResourceAsStream("/bookshop/stub/files/don-quijote.epub").readAllBytes(),
                Files.readAllBytes(file.toPath()));

        // A refused download only tells the user.
        server.expireTokens();
        // The same row is clicked again; only the toast is checked, and the file from the first
        // download is not looked at again.
        fragment.downloadsList.getChildAt(0).findViewById(R.id.download).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ha ocurrido un error. No se pudo descargar el producto.",
                ShadowToast.getTextOfLatestToast());

        // A copy that breaks off, as when the network drops, tells the user and leaves no file.
        int toasts = ShadowToast.shownToastCount();
        // The body declares 2048 bytes but its source holds only 1024. The forwarding read turns
        // the end of data into an IOException, so the copy fails halfway, as a reset connection
        // would.
        ResponseBody broken = ResponseBody.create(null, 2048, Okio.buffer(
                new ForwardingSource(new Buffer().write(new byte[1024])) {
                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        if (read == -1) {
                            throw new IOException("connection reset");
                        }
                        return read;
                    }
                }));
        // DownloadTask is an inner class, so it is created on the fragment instance. The body is
        // fed to it directly, with no server involved.
        fragment.new DownloadTask(broken, "libros/cortado.epub").execute("");
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Ha ocurrido un error. No se pudo descargar el producto.",
                ShadowToast.getTextOfLatestToast());
        // The failed copy must still dismiss its progress dialog, and no file named after the last
        // path segment may be left in Downloads.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(file.getParentFile(), "cortado.epub").exists());
    }

    @Test
    public void unpaidOrderShowsEmptyViewAndLoggedOutShowsMessage() throws Exception {
        MainActivity main = startMain();
        DownloadsFragment fragment = (DownloadsFragment) open(main, R.id.descargas);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Debe iniciar sesión para ver los productos comprados.",
                ShadowToast.getTextOfLatestToast());
        // The logged-out message is a toast, not the empty state, so the empty view stays GONE.
        assertEquals(View.GONE, fragment.emptyView.getVisibility());

        buy("impaga@correo.cu", false, "101");
        // Opening the entry again loads the list for the user just logged in; an unpaid order
        // yields nothing to list.
        DownloadsFragment again = (DownloadsFragment) open(main, R.id.descargas);
        waitUntil(() -> again.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.downloadsList.getVisibility());
        assertEquals(View.GONE, again.errorView.getVisibility());
    }

    @Test
    public void errorViewRetryLoadsAtOnceOrRenewsExpiredTokenFirst() throws Exception {
        MainActivity main = startMain();
        buy("reintento@correo.cu", true, "401");
        LibreriaDbHelper store = LibreriaDbHelper.getInstance(main);
        // The access token is kept so the test can show that a retry with a valid token leaves it
        // untouched.
        String liveToken = store.getToken().getAccessToken();
        retry(openWithServerDown(main));
        assertEquals(liveToken, store.getToken().getAccessToken());

        // An expired token, whose renewal failed with the server down, is renewed by the retry
        // (DownloadsTokenCallback), which rebuilds the fragment's client before loading.
        store.saveToken(new Session(liveToken, 0, "Bearer"));
        DownloadsFragment fragment = openWithServerDown(main);
        // The fragment's client is kept so the test can check that the retry replaces it.
        ApiInterface api = fragment.api;
        retry(fragment);
        assertFalse(store.getToken().isExpired());
        // After renewal, the fragment's token must match the one now in the store, not the expired
        // one it loaded with.
        assertEquals(store.getToken().getAccessToken(), fragment.token.getAccessToken());
        assertNotSame(api, fragment.api);

        // A refused renewal brings the error view back in place of the progress bar.
        server.clientRevoked = true;
        // The token is expired again, so opening the list must try a renewal, which the server now
        // refuses.
        store.saveToken(new Session(liveToken, 0, "Bearer"));
        DownloadsFragment refused = (DownloadsFragment) open(main, R.id.descargas);
        refusedAgain(refused.errorView, refused.progressBar);
    }

    /**
     * Opens the list with the server down, waits for the error view and brings the server back.
     */
    public static DownloadsFragment openWithServerDown(MainActivity main) throws Exception {
        // The server is stopped before open, so the fragment's first load fails and shows the
        // error view.
        server.stop();
        DownloadsFragment fragment = (DownloadsFragment) open(main, R.id.descargas);
        waitUntil(() -> fragment.errorView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fragment.progressBar.getVisibility());
        // The server is started again only after the error view shows, so the caller's retry can
        // succeed while the fragment still shows the error.
        server.start();
        return fragment;
    }

    /**
     * Presses the error view's retry button and waits for the one purchase.
     */
    public static void retry(DownloadsFragment fragment) {
        fragment.getView().findViewById(R.id.reintentar).performClick();
        // Callers must have bought exactly one item, because the wait is for a single row.
        waitUntil(() -> fragment.downloadsList.getChildCount() == 1);
        assertEquals(View.GONE, fragment.errorView.getVisibility());
    }

    /**
     * Logs a new user in and orders one of each item through the app's API; paid marks the
     * orders paid on the stand-in.
     */
    public static void buy(String email, boolean paid, String... ids) throws Exception {
        User user = logIn(email);
        List<OrderItem> items = new ArrayList<>();
        for (String id : ids) {
            // Each id becomes one order line, and every line has the same other values.
            items.add(new OrderItem(id, null, "1", "USD", 1));
        }
        // The order is sent with ApiClient's client for the application context, so it reaches the
        // same server the app uses. execute() runs synchronously, and its response is not checked.
        ApiClient.getClient(RuntimeEnvironment.getApplication()).create(ApiInterface.class)
                .postOrden(new Order(user.getToken(), items)).execute();
        if (paid) {
            server.markAllPaid(email);
        }
    }

    /**
     * The texts match the name, format and language views by position. Fewer than three texts
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void assertRow(DownloadsFragment fragment, int pos, String... texts) {
        View row = fragment.downloadsList.getChildAt(pos);
        int[] ids = {R.id.nombre_producto, R.id.formato, R.id.idioma};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) row.findViewById(ids[i])).getText().toString());
        }
    }
}
