package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.cart.ProductsFragment2;
import app.data.local.LibreriaDbHelper;
import app.network.ApiClient;
import bookshop.stub.BookshopServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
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

    public static BookshopServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BookshopServer(8089);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetApp() {
        LibreriaDbHelper.instance = null;
        ApiClient.reset();
        ProductsFragment2.instance = null;
    }

    /**
     * Runs the main looper until the condition holds, letting the HTTP calls' callbacks arrive.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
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
}
