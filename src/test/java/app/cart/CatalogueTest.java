/*
 * Checks the browsing screens against the server: the home list filtered by typology, the drawer's
 * categories, the search box, and the product page with its items. The tests also cover how each
 * screen renews an expired token, and how it shows an error and retries while the server is
 * stopped or its renewal is refused. Tests take the server down with server.stop and bring it back
 * with server.start, and they expire tokens with expire, which acts on the server and the store
 * together. Lists are compared through names, which renders the rows as a bracketed, comma-joined
 * string. Every helper that reads views calls advance(20) first, so it can be polled inside
 * waitUntil while frames, layouts and image loads go on.
 */
package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.BookshopTestBase;
import app.network.model.Session;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.ProductoActivity;
import cu.citmatel.r1ddl3.libreravirtual.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CatalogueTest extends BookshopTestBase {

    @Test
    public void homeShowsTypologyProductsAndRetriesAfterOutage() throws Exception {
        MainActivity main = startMain();
        ProductsFragment home = (ProductsFragment) main.fragmentManager.findFragmentByTag("inicio");
        // The typology spinner holds 7 entries; position 0 shows the unfiltered list of two
        // products.
        assertEquals(7, home.typologySpinner.getCount());
        assertShows("[Don Quijote de la Mancha, La Edad de Oro]", home.productsRecycler);
        ImageView image = row(home.productsRecycler, 0).findViewById(R.id.imagen);
        // The first row's image is loaded asynchronously, so it is polled until the downloaded
        // image replaces the placeholder.
        waitUntil(() -> imageLoaded(image));

        // Passing false for animate still fires the selection listener, so the list reloads for
        // the chosen typology.
        home.typologySpinner.setSelection(1, false);
        assertShows("[Atlas del cuerpo humano]", home.productsRecycler);

        // With the server stopped, the reload fails; the error layout replaces the list until
        // retry succeeds.
        server.stop();
        home.typologySpinner.setSelection(2, false);
        waitUntil(() -> home.errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.productsRecycler.getVisibility());
        server.start();
        home.rootView.findViewById(R.id.reintentar).performClick();
        assertShows("[Curso de astronomía]", home.productsRecycler);
        assertEquals(View.GONE, home.errorLayout.getVisibility());
        assertEquals(View.VISIBLE, home.productsRecycler.getVisibility());
    }

    @Test
    public void drawerCategoryShowsItsProductsAndReloadsInPlace() throws Exception {
        MainActivity main = startMain();
        assertEquals("Literatura", text(row(main.categoriesView, 0), R.id.item));
        row(main.categoriesView, 1).performClick();
        // The category screen is reached through a static instance, which is set only once the
        // fragment has been created; the list is polled until it holds products.
        waitUntil(() -> CategoryProductsFragment.instance != null && CategoryProductsFragment.instance.products != null
                && CategoryProductsFragment.instance.products.size() > 0);
        CategoryProductsFragment category = CategoryProductsFragment.instance;
        assertEquals("Historia", category.titleView.getText().toString());
        assertShows("[Cecilia Valdés, Historia de Cuba para niños]", category.productsView);
        waitUntil(() -> highlighted(main, 1));

        // Choosing another category reloads the same fragment in place, which is shown by it being
        // the same object under the "categoria" tag, and the highlight moves from row 1 to row 2.
        row(main.categoriesView, 2).performClick();
        assertShows("[Atlas del cuerpo humano, Curso de astronomía]", category.productsView);
        assertSame(category, main.fragmentManager.findFragmentByTag("categoria"));
        assertEquals("Ciencia", category.titleView.getText().toString());
        waitUntil(() -> highlighted(main, 2) && !highlighted(main, 1));
    }

    @Test
    public void searchBoxShowsMatchesShortQueryMessageAndNoResults() throws Exception {
        MainActivity main = startMain();
        SearchView box = main.findViewById(R.id.search);
        box.setQuery("quijote", true);
        waitUntil(() -> search(main) != null && search(main).products.size() > 0);
        assertShows("[Don Quijote de la Mancha]", search(main).recyclerView);

        // A query of three characters is refused locally with a message, and no progress bar is
        // shown.
        box.setQuery("abc", true);
        waitUntil(() -> search(main) != null && "abc".equals(search(main).search));
        assertEquals("El criterio de búsqueda debe tener más de 3 caracteres.", search(main).resultText.getText().toString());
        assertEquals(View.GONE, search(main).progressBar.getVisibility());

        // Four characters are enough to search; with no match the result text shows and the list
        // is empty.
        box.setQuery("zzzz", true);
        waitUntil(() -> search(main) != null && "zzzz".equals(search(main).search)
                && search(main).resultText.getVisibility() == View.VISIBLE);
        assertEquals("No se encontraron resultados para su búsqueda.", search(main).resultText.getText().toString());
        assertEquals(0, search(main).recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void productPageSearchShowsMatchesInMain() throws Exception {
        startMain();
        ProductoActivity page = product("1");
        ((SearchView) page.findViewById(R.id.search)).setQuery("cervantes", true);
        Intent next = shadowOf(page).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitUntil(() -> search(main) != null && search(main).products.size() > 0);
        assertShows("[Don Quijote de la Mancha]", search(main).recyclerView);
    }

    @Test
    public void tappedProductOpensItsPageWithItems() throws Exception {
        MainActivity main = startMain();
        ProductsFragment home = (ProductsFragment) main.fragmentManager.findFragmentByTag("inicio");
        waitUntil(() -> home.products.size() > 1);
        row(home.productsRecycler, 1).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The second row of the home list is the product with id 6, which the page's intent
        // carries as its "id" extra.
        assertEquals("6", next.getStringExtra("id"));
        ProductoActivity page = Robolectric.buildActivity(ProductoActivity.class, next).setup().get();
        waitUntil(() -> page.contentLayout.getVisibility() == View.VISIBLE);

        assertEquals("La Edad de Oro", page.titulo.getText().toString());
        assertEquals("Autor: José Martí", page.autor.getText().toString());
        assertEquals("Editorial: Editorial Gente Nueva", page.editorial.getText().toString());
        assertEquals("Temáticas: Literatura, Infantil", page.tematicas.getText().toString());
        assertEquals("Revista para los niños de América.", page.descripcion.getText().toString().trim());
        waitUntil(() -> imageLoaded(page.image));
        View pdf = row(page.downloadsRecycler, 0);
        assertEquals("La Edad de Oro (PDF)", text(pdf, R.id.texto));
        // The item's price shows euros first and then dollars, joined by " -- ".
        assertEquals("2.25 euro -- 2.50 usd", text(pdf, R.id.precio));
        assertEquals(R.drawable.ic_ebook, iconOf(pdf));
        // The item read on line shows no price.
        assertEquals("", text(row(page.downloadsRecycler, 1), R.id.precio));
    }

    @Test
    public void productPageHidesEmptyFieldsAndPicksTypeIcons() throws Exception {
        startMain();
        ProductoActivity atlas = loaded("4");
        assertEquals(View.GONE, atlas.autor.getVisibility());
        assertEquals(View.VISIBLE, atlas.editorial.getVisibility());
        // A product with no author hides the author line, and one with no publisher hides that
        // line; the icon follows the item's typology.
        assertEquals(R.drawable.ic_app, iconOf(row(atlas.downloadsRecycler, 0)));

        ProductoActivity historia = loaded("3");
        assertEquals(View.GONE, historia.editorial.getVisibility());
        assertEquals(View.VISIBLE, historia.autor.getVisibility());
        assertEquals(R.drawable.ic_multimedia, iconOf(row(historia.downloadsRecycler, 0)));

        ProductoActivity quijote = loaded("1");
        // Typology 7 has no icon of its own.
        assertEquals(R.drawable.ic_print, iconOf(row(quijote.downloadsRecycler, 1)));
        // The item's label is the item name followed by its binding in parentheses.
        assertEquals("Don Quijote (edición impresa) (Tapa blanda)", text(row(quijote.downloadsRecycler, 1), R.id.texto));
    }

    @Test
    public void unknownProductShowsErrorAndRetryLoadsAgain() throws Exception {
        startMain();
        // An id the server does not know shows the error layout, with the content and the progress
        // bar both hidden.
        ProductoActivity unknown = product("999");
        waitUntil(() -> unknown.errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, unknown.contentLayout.getVisibility());
        assertEquals(View.GONE, unknown.progressBar.getVisibility());

        server.stop();
        // Product 2 fails while the server is down; the retry button loads it once the server is
        // back.
        ProductoActivity page = product("2");
        waitUntil(() -> page.errorLayout.getVisibility() == View.VISIBLE);
        server.start();
        page.retryButton.performClick();
        waitUntil(() -> page.contentLayout.getVisibility() == View.VISIBLE);
        assertEquals("Cecilia Valdés", page.titulo.getText().toString());
        assertEquals(View.GONE, page.errorLayout.getVisibility());
    }

    @Test
    public void expiredTokenIsRenewedBeforeEachScreenLoads() throws Exception {
        // Each screen loads only with a renewed token, as the server refuses the old one; a
        // screen that renewed in a loop would never load.
        Set<Thread> before = imageLoaders();
        // Expiring before startMain makes the very first screen renew the token before loading,
        // which is why the stored token is no longer expired right after start.
        expire();
        MainActivity main = startMain();
        ProductsFragment home = (ProductsFragment) main.fragmentManager.findFragmentByTag("inicio");
        assertFalse(store().getToken().isExpired());

        // The home screen's own token runs out before another typology is chosen.
        expire();
        // The home screen keeps its own copy of the session in a field, so it is handed the newly
        // expired one; otherwise it would go on with the renewed copy it already held.
        home.session = store().getToken();
        home.typologySpinner.setSelection(3, false);
        assertShows("[Cecilia Valdés]", home.productsRecycler);

        expire();
        row(main.categoriesView, 0).performClick();
        waitUntil(() -> CategoryProductsFragment.instance != null && CategoryProductsFragment.instance.products != null
                && CategoryProductsFragment.instance.products.size() > 0);

        expire();
        ((SearchView) main.findViewById(R.id.search)).setQuery("martí", true);
        waitUntil(() -> search(main) != null && search(main).products.size() > 0);
        assertShows("[La Edad de Oro]", search(main).recyclerView);

        expire();
        assertEquals("Curso de astronomía", loaded("5").titulo.getText().toString());
        assertFalse(store().getToken().isExpired());

        // Each of the four screens keeps one image loader: those that a renewal replaced are shut
        // down.
        waitUntil(() -> {
            Set<Thread> loaders = imageLoaders();
            loaders.removeAll(before);
            // Threads that existed before the test are removed first, so only the image loaders of
            // this test's four screens are counted.
            return loaders.size() == 4;
        });
    }

    /**
     * The threads of the live image loaders, one each.
     */
    static Set<Thread> imageLoaders() {
        // The thread set is copied from the map's keys, so filtering it does not touch the map,
        // and Picasso's statistics threads are recognised by name.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(thread -> !thread.getName().equals("Picasso-Stats"));
        return threads;
    }

    @Test
    public void retryButtonsRenewAnExpiredTokenFirst() throws Exception {
        // With the server down each screen's renewal fails and shows its error layout; once it
        // is back, the retry button renews the still expired token and the screen loads.
        startMain();
        outage();
        // A new main activity starts while the server is down and the token is expired, so both
        // its renewal and its loading fail at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProductsFragment home = (ProductsFragment) main.fragmentManager.findFragmentByTag("inicio");
        retry(home.errorLayout);
        // A single retry loads both the home products and the drawer categories.
        waitUntil(() -> home.products.size() > 0 && main.categories.size() > 0);

        outage();
        row(main.categoriesView, 3).performClick();
        waitUntil(() -> CategoryProductsFragment.instance != null && CategoryProductsFragment.instance.errorLayout != null);
        CategoryProductsFragment category = CategoryProductsFragment.instance;
        retry(category.errorLayout);
        assertShows("[Historia de Cuba para niños, La Edad de Oro]", category.productsView);

        outage();
        ((SearchView) main.findViewById(R.id.search)).setQuery("cecilia", true);
        waitUntil(() -> search(main) != null && search(main).errorLayout != null);
        retry(search(main).errorLayout);
        assertShows("[Cecilia Valdés]", search(main).recyclerView);

        outage();
        ProductoActivity page = product("2");
        retry(page.errorLayout);
        waitUntil(() -> page.contentLayout.getVisibility() == View.VISIBLE);
        assertFalse(store().getToken().isExpired());
    }

    @Test
    public void retryButtonsShowTheErrorAgainWhenTheRenewalIsRefused() throws Exception {
        // With the app's client revoked each screen's renewal is refused, and so is the renewal
        // of its retry button, which must bring the error layout back in place of the spinner.
        MainActivity main = startMain();
        ProductsFragment home = (ProductsFragment) main.fragmentManager.findFragmentByTag("inicio");
        // While the client is revoked, the server refuses every renewal; the screens show their
        // error and keep showing it after each retry.
        server.clientRevoked = true;
        expire();
        // As in the token-renewal test, the home screen is given the expired session so that its
        // next load has to renew.
        home.session = store().getToken();
        home.typologySpinner.setSelection(3, false);
        refusedAgain(home.errorLayout, home.progressBar);

        row(main.categoriesView, 3).performClick();
        waitUntil(() -> CategoryProductsFragment.instance != null && CategoryProductsFragment.instance.errorLayout != null);
        refusedAgain(CategoryProductsFragment.instance.errorLayout, CategoryProductsFragment.instance.progressBar);

        ((SearchView) main.findViewById(R.id.search)).setQuery("cecilia", true);
        waitUntil(() -> search(main) != null && search(main).errorLayout != null);
        refusedAgain(search(main).errorLayout, search(main).progressBar);

        ProductoActivity page = product("2");
        refusedAgain(page.errorLayout, page.progressBar);
    }

    /**
     * Expires the stored token and takes the server down.
     */
    static void outage() {
        // The stored token is expired before the server stops, so the next screen must first renew
        // and then fail.
        expire();
        server.stop();
    }

    /**
     * Waits for the error layout, brings the server back and taps the layout's retry button.
     */
    static void retry(View errorLayout) throws Exception {
        // The server returns only once the error layout shows, so the failure is seen first and
        // the retry is what loads the screen.
        waitUntil(() -> errorLayout.getVisibility() == View.VISIBLE);
        server.start();
        errorLayout.findViewById(R.id.reintentar).performClick();
    }

    static ProductoActivity product(String id) {
        // Builds the product page without waiting, so that callers can check its error or loading
        // state themselves.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductoActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(ProductoActivity.class, intent).setup().get();
    }

    static ProductoActivity loaded(String id) {
        ProductoActivity page = product(id);
        waitUntil(() -> page.contentLayout.getVisibility() == View.VISIBLE);
        return page;
    }

    static SearchFragment search(MainActivity main) {
        // Returns null until the search fragment has been added under the "buscar" tag, which is
        // why callers check for null in their waits.
        return (SearchFragment) main.fragmentManager.findFragmentByTag("buscar");
    }

    /**
     * Makes the server's tokens expired, and the stored one with them.
     */
    static void expire() {
        server.expireTokens();
        // The stored session keeps the same access token but is saved as expired, so the client
        // sends the very token that the server has just expired.
        store().saveToken(new Session(store().getToken().getAccessToken(), 1, "Bearer"));
    }

    /**
     * Whether the drawer shows the category at this position as the selected one.
     */
    static boolean highlighted(MainActivity main, int position) {
        advance(20);
        Drawable background = row(main.categoriesView, position).findViewById(R.id.bg).getBackground();
        // The row's background is assumed to be a plain color; the selected category uses the
        // azul_dark_other color.
        return ((ColorDrawable) background).getColor() == main.getColor(R.color.azul_dark_other);
    }

    /**
     * The row at this position, once the list has been laid out (layout runs on frames).
     */
    static View row(RecyclerView list, int position) {
        waitUntil(() -> {
            advance(20);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        // The wait ensures the view holder exists, so this second lookup does not return null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The names on the list's rows, "?" for a row not laid out yet.
     */
    static String names(RecyclerView list) {
        advance(20);
        StringBuilder names = new StringBuilder();
        // One entry per adapter item, so a list with two items of which only the first is laid out
        // gives "[A, ?]".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            names.append(i == 0 ? "" : ", ").append(row == null ? "?" : text(row.itemView, R.id.nombre));
        }
        return "[" + names + "]";
    }

    /**
     * Waits until the list shows these names.
     */
    static void assertShows(String expected, RecyclerView list) {
        // Polls for the expected list; if the wait gives up with an AssertionError, the
        // assertEquals reports the expected and the actual names side by side.
        try {
            waitUntil(() -> names(list).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, names(list));
        }
    }

    static int iconOf(View row) {
        // Reads the resource id that Robolectric recorded for the icon's drawable, so the test can
        // compare it with the drawable resources.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Whether Picasso set its own drawable of a downloaded image; its placeholder and error
     * image are plain BitmapDrawables. Picasso hands its results over after a delay.
     */
    static boolean imageLoaded(ImageView image) {
        advance(20);
        Drawable drawable = image.getDrawable();
        // The exact-class check tells the placeholder and the error image, which are plain
        // BitmapDrawables, from the subclass that Picasso sets once the image has loaded.
        return drawable instanceof BitmapDrawable && drawable.getClass() != BitmapDrawable.class;
    }
}
