/*
 * Base class for Robolectric tests that run the app against an in-process BookshopServer. The
 * server lives for the whole test class, and the app's cached singletons are cleared before each
 * test. Helpers drive the paused main looper so that Retrofit callbacks run. logIn needs the live
 * token that startMain loads, and waitUntil or advance let asynchronous work finish before
 * assertions.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

import app.cart.ProductsFragment;
import app.cart.CategoryProductsFragment;
import app.data.local.LibreriaDbHelper;
import app.network.ApiClient;
import app.network.model.User;
import bookshop.stub.BookshopServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Runs a test against the bookshop server's stand-in, started in-process at the address of the
 * app's api_base_url setting. The app's singletons are dropped before each test, because each
 * test gets a new application and files folder.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class BookshopTestBase {

    static {
        // Retrofit hands its callbacks to the main thread, as on a phone, only on "Dalvik".
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * One server is shared by every test of the class, and tests change flags such as
     * clientRevoked on it.
     */
    public static BookshopServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 8089 must match the port in api_base_url, or the app's requests never reach this
        // server.
        server = new BookshopServer(8089);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetApp() {
        // Without these resets, the helper and client singletons would keep the previous test's
        // application context, together with its database and files folder.
        LibreriaDbHelper.instance = null;
        ApiClient.reset();
        CategoryProductsFragment.instance = null;
        // Undoes any revocation made by a previous test, so each test starts with a server that
        // accepts the client.
        server.clientRevoked = false;
    }

    /**
     * Runs the main looper until the condition holds, letting the HTTP calls' callbacks arrive.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // Ten-second limit: a condition that never holds fails the test with an AssertionError
        // instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            // idle runs only the callbacks already posted; the short sleep gives OkHttp's
            // background threads time to answer before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Advances the main looper's clock, running what was posted with a delay.
     */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Starts MainActivity as IntroActivity does, its banners copied, and waits for its drawer's categories and its
     * home's products: both renew the token at start, so once both have loaded the stored token stays.
     */
    public static MainActivity startMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File banners = new File(app.getFilesDir(), "banners");
        // mkdir returns false when the folder exists, so the assets are copied once per files
        // folder and a second call does not fail on existing files.
        if (banners.mkdir()) {
            for (String name : app.getAssets().list("banners")) {
                Files.copy(app.getAssets().open("banners/" + name), new File(banners, name).toPath());
            }
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProductsFragment home = (ProductsFragment) main.fragmentManager.findFragmentByTag("inicio");
        waitUntil(() -> main.categories.size() > 0 && home.products.size() > 0);
        return main;
    }

    /**
     * Creates an account on the stand-in and logs it in through the app's API, storing the user
     * as LoginCallback does. Needs a live stored token (startMain).
     */
    public static User logIn(String email) throws Exception {
        ApiInterface api = ApiClient.getClient(RuntimeEnvironment.getApplication()).create(ApiInterface.class);
        api.postUserApi("Ana", email, "secreto1").execute();
        // get(0) throws when the login answer holds no user, for example when the account creation
        // above failed.
        User user = api.postUserLoginApi(email, "secreto1").execute().body().getUsers().get(0);
        user.setLoggedIn(true);
        store().saveUser(user);
        return user;
    }

    /**
     * Clicks a drawer entry and returns the fragment it shows.
     */
    public static Fragment open(MainActivity main, int entry) {
        // Keeping the fragment shown before the click lets the wait tell the new fragment from the
        // old one; the extra 100 ms then runs work posted with a short delay after the view
        // exists.
        Fragment before = shown(main);
        main.findViewById(entry).performClick();
        waitUntil(() -> shown(main) != before && shown(main).getView() != null);
        advance(100);
        return shown(main);
    }

    /**
     * Waits for the error layout, taps its retry button and waits for the layout to be back in
     * place of the progress bar.
     */
    public static void refusedAgain(View errorLayout, View progressBar) {
        waitUntil(() -> errorLayout.getVisibility() == View.VISIBLE);
        errorLayout.findViewById(R.id.reintentar).performClick();
        // The error layout hides as soon as retry is tapped, before any reply arrives; the second
        // wait then sees it return once the progress bar is hidden.
        assertEquals(View.GONE, errorLayout.getVisibility());
        waitUntil(() -> errorLayout.getVisibility() == View.VISIBLE && progressBar.getVisibility() == View.GONE);
    }

    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static LibreriaDbHelper store() {
        return LibreriaDbHelper.getInstance(RuntimeEnvironment.getApplication());
    }
}
