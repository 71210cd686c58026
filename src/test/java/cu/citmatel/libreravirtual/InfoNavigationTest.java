/*
 * Robolectric tests, with native graphics so views really lay out and draw, of InfoActivity's
 * paged info screen and its top banner. They also cover the tabs that open that screen from
 * MainActivity and ProductoActivity, MainActivity's drawer, back and exit dialog, and the shared
 * top button on the list screens. A tap on an activity's tabs_fake row only records a request to
 * start InfoActivity with a "pos" extra. openInfo builds the activity from that recorded intent
 * and advances the clock so its delayed tab selection runs. frames draws the window while time
 * advances so slides finish. page and text find a created page by its title and read its text.
 * checkTopButton stretches a list and checks the 4000-pixel threshold.
 */
package cu.citmatel.libreravirtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.BookshopTestBase;
import app.cart.CartFragment;
import app.cart.ProductsFragment;
import app.cart.CategoryProductsFragment;
import app.cart.SearchFragment;

import cu.citmatel.r1ddl3.libreravirtual.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The info pages and the navigation between and inside the screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoNavigationTest extends BookshopTestBase {

    @Test
    public void infoPagesFollowTabsAndSwipesScrollBackUpAndClose() throws Exception {
        // Tab 2 on the home screen asks for the info screen at position 2, which the asserts below
        // check on both the pager and its tabs.
        MainActivity main = startMain();
        ((TabLayout) main.findViewById(R.id.tabs_fake)).getTabAt(2).view.performClick();
        InfoActivity info = openInfo(main);
        ViewPager pager = info.findViewById(R.id.pager);
        TabLayout tabs = info.findViewById(R.id.tabs);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, tabs.getSelectedTabPosition());

        // Tapping a tab shows its page; swiping back selects the tab of the page it lands on.
        tabs.getTabAt(3).view.performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(info.getString(R.string.text_contactos), text(page(pager, R.string.contactos)));
        // frames before the drag lets the page change from the tab tap finish. A positive
        // fakeDragBy moves toward the previous page, so the pager settles on page 2 and the tabs
        // must follow.
        frames(info);
        pager.beginFakeDrag();
        pager.fakeDragBy(200);
        pager.endFakeDrag();
        frames(info);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, tabs.getSelectedTabPosition());

        // Three pages exist here: scrolling down shows the banner, a tap brings every page back
        // to the top.
        NestedScrollView scroll = page(pager, R.string.preguntas).findViewById(R.id.scroll);
        assertEquals(info.getString(R.string.preguntas_frecuentes), text(scroll));
        // Each of the three created pages is scrolled to 500, so the banner tap must reset all of
        // them and not just the current one.
        for (int i = 0; i < 3; i++) {
            pager.getChildAt(i).scrollTo(0, 500);
        }
        // 1200 is past the 1000-pixel threshold that the banner test below pins down.
        scroll.scrollTo(0, 1200);
        assertEquals(View.VISIBLE, info.topBanner.getVisibility());
        info.topBanner.performClick();
        for (int i = 0; i < 3; i++) {
            assertEquals(0, pager.getChildAt(i).getScrollY());
        }
        // After it has been shown, the banner hides as INVISIBLE rather than the GONE state it
        // starts in.
        assertEquals(View.INVISIBLE, info.topBanner.getVisibility());

        info.findViewById(R.id.back).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void mainAndProductTabsOpenInfoAtTheirPositionAlsoWhenReselected() throws Exception {
        MainActivity main = startMain();
        // Tab 0 starts selected, so tapping it is a reselection.
        ((TabLayout) main.findViewById(R.id.tabs_fake)).getTabAt(0).view.performClick();
        // The -1 default would expose a missing "pos" extra.
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("pos", -1));

        Intent product = new Intent(main, ProductoActivity.class).putExtra("id", "1");
        ProductoActivity producto = Robolectric.buildActivity(ProductoActivity.class, product).setup().get();
        TabLayout tabs = producto.findViewById(R.id.tabs_fake);
        tabs.getTabAt(3).view.performClick();
        InfoActivity info = openInfo(producto);
        assertEquals(3, ((ViewPager) info.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(3, ((TabLayout) info.findViewById(R.id.tabs)).getSelectedTabPosition());
        // Tapping the already-selected tab 3 again must start InfoActivity once more with the same
        // position.
        tabs.getTabAt(3).view.performClick();
        assertEquals(3, shadowOf(producto).getNextStartedActivity().getIntExtra("pos", -1));
    }

    @Test
    public void infoBannerShowsOnlyPastOneThousandHidesAboveItAndScrollsUpOnTheLastTab() throws Exception {
        MainActivity main = startMain();
        ((TabLayout) main.findViewById(R.id.tabs_fake)).getTabAt(3).view.performClick();
        InfoActivity info = openInfo(main);
        NestedScrollView scroll = page(info.findViewById(R.id.pager), R.string.preguntas)
                .findViewById(R.id.scroll);
        scroll.scrollTo(0, 1000);
        assertEquals(View.GONE, info.topBanner.getVisibility());
        scroll.scrollTo(0, 1001);
        assertEquals(View.VISIBLE, info.topBanner.getVisibility());
        scroll.scrollTo(0, 1000);
        assertEquals(View.INVISIBLE, info.topBanner.getVisibility());

        // On the last tab the pager holds only the last two pages; a tap scrolls them up.
        scroll.scrollTo(0, 1001);
        info.topBanner.performClick();
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void menuDrawerBackAndExitDialog() throws Exception {
        MainActivity main = startMain();
        // The menu button opens the drawer, and frames lets the slide finish before the open state
        // is checked.
        main.findViewById(R.id.menu).performClick();
        frames(main);
        assertTrue(main.drawerLayout.isDrawerOpen(Gravity.START));
        main.onBackPressed();
        frames(main);
        assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));
        // A back press with the drawer open only closes it; no exit dialog may appear.
        assertNull(ShadowDialog.getLatestDialog());

        // Another screen goes back to the previous one; home asks before leaving.
        main.carroView.performClick();
        frames(main);
        assertTrue(shown(main) instanceof CartFragment);
        main.onBackPressed();
        frames(main);
        assertTrue(shown(main) instanceof ProductsFragment);
        main.onBackPressed();
        // On the home list, back shows a confirmation dialog. Cancel dismisses it and keeps the
        // activity, and ok finishes it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceOnSearchOpenedByProductPageFinishes() throws Exception {
        startMain();
        Intent search = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("from", "buscar").putExtra("buscar", "historia");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        frames(main);
        assertTrue(shown(main) instanceof SearchFragment);
        main.onBackPressed();
        frames(main);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachListScreenShowsItsTopButtonPastFourThousandAndScrollsUp() throws Exception {
        MainActivity main = startMain();
        View top = main.findViewById(R.id.top);
        checkTopButton(main, top, ProductsFragment.class);
        main.categoriesView.findViewHolderForAdapterPosition(0).itemView.performClick();
        checkTopButton(main, top, CategoryProductsFragment.class);
        ((SearchView) main.findViewById(R.id.search)).setQuery("historia", true);
        checkTopButton(main, top, SearchFragment.class);
        main.carroView.performClick();
        checkTopButton(main, top, CartFragment.class);
    }

    @Test
    public void productAndPaymentBackButtonsCloseThem() throws Exception {
        startMain();
        Intent product = new Intent(RuntimeEnvironment.getApplication(), ProductoActivity.class).putExtra("id", "1");
        Activity producto = Robolectric.buildActivity(ProductoActivity.class, product).setup().get();
        producto.findViewById(R.id.back).performClick();
        assertTrue(producto.isFinishing());

        Intent payment = new Intent(RuntimeEnvironment.getApplication(), PasarelaActivity.class)
                .putExtra("pagina", "<html><body>Pago</body></html>");
        Activity pasarela = Robolectric.buildActivity(PasarelaActivity.class, payment).setup().get();
        pasarela.findViewById(R.id.back).performClick();
        assertTrue(pasarela.isFinishing());
    }

    /**
     * Stretches the shown list as a long catalogue would, then scrolls it across the threshold
     * and taps the top button.
     */
    public static void checkTopButton(MainActivity main, View top, Class<?> screen) {
        frames(main);
        Fragment fragment = shown(main);
        assertEquals(screen, fragment.getClass());
        NestedScrollView scroll = fragment.getView().findViewById(R.id.scroll);
        // The minimum height of 20000 gives the scroll view room to reach 4001 even if the real
        // list is short.
        scroll.getChildAt(0).setMinimumHeight(20000);
        frames(main);
        // 4000 keeps the button INVISIBLE and 4001 shows it, so the threshold is strictly greater
        // than 4000.
        scroll.scrollTo(0, 4000);
        assertEquals(View.INVISIBLE, top.getVisibility());
        scroll.scrollTo(0, 4001);
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        assertEquals(0, scroll.getScrollY());
        assertEquals(View.INVISIBLE, top.getVisibility());
    }

    /**
     * Starts the InfoActivity that the last tab tap asked for and lets its delayed tab selection run.
     */
    public static InfoActivity openInfo(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // This also checks that the tab tap asked for InfoActivity and nothing else.
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        // advance(200) lets InfoActivity's posted tab selection run before callers read the pager
        // position.
        advance(200);
        return info;
    }

    /**
     * The pager's created page that shows the given title.
     */
    public static View page(ViewPager pager, int title) {
        // Only created pages are children of the pager, so a page outside the pager's current
        // window ends in the AssertionError below.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (text(page.findViewById(R.id.titulo)).equals(pager.getContext().getString(title))) {
                return page;
            }
        }
        throw new AssertionError("no page " + pager.getContext().getString(title));
    }

    public static String text(View view) {
        // A TextView is read directly. Any other view is read through its descripcion child, and a
        // view without one causes a NullPointerException.
        TextView text = view instanceof TextView ? (TextView) view : view.findViewById(R.id.descripcion);
        return text.getText().toString();
    }

    /**
     * Draws frames for half a second, which is when the drawer and the pager slide.
     */
    public static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Ten frames of 50 ms cover the half second that drawer and pager slides take.
        for (int frame = 0; frame < 10; frame++) {
            screen.draw(new Canvas(bitmap));
            advance(50);
        }
    }
}
