/*
 * Drives the app under Robolectric from its launcher intent, through IntroActivity's
 * storage-permission request, into MainActivity, then opens the drawer, prints the window's
 * visible text and saves a PNG of it. Each waitUntil waits for what the step before it causes, so
 * the steps must keep this order: the permission is asked before it is answered, and intro
 * finishes before its next started intent is read.
 */
package cu.citmatel.libreravirtual;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.BookshopTestBase;

import cu.citmatel.r1ddl3.libreravirtual.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app as its launcher does, against the server's
 * stand-in, grants the storage permission when asked, opens the drawer of the MainActivity that
 * follows, prints what the screen shows and saves it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends BookshopTestBase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        waitUntil(() -> shadowOf(intro).getLastRequestedPermission() != null);
        // The grant goes to the shadow before the answer is delivered, so whatever the app checks
        // after hearing back finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntroActivityTest.answerPermission(intro, PackageManager.PERMISSION_GRANTED);
        waitUntil(() -> {
            advance(200);
            return intro.isFinishing();
        });

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(intro).getNextStartedActivity()).setup().get();
        waitUntil(() -> main.categories.size() > 0);
        main.findViewById(R.id.menu).performClick();

        // The drawer slides in as frames are drawn.
        View screen = main.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException if the decor view has not been laid
        // out to a nonzero width and height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Each frame is drawn before its advance, so the saved bitmap shows the state before the
        // 30th advance, while print below reads the state after it.
        for (int frame = 0; frame < 30; frame++) {
            screen.draw(new Canvas(bitmap));
            advance(50);
        }
        print(screen, "");
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Walks the tree depth-first. A view that is not VISIBLE is skipped together with its whole
     * subtree, and only non-empty TextViews (buttons included) are printed, with one more leading
     * space per level. For example, a TextView two levels below the root prints with two spaces.
     */
    public static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
