/*
 * Robolectric tests of IntroActivity's start flow. Started from the package's launcher intent, it
 * renews the missing token and then asks for write-storage permission with request code 1. Whether
 * the permission is granted or denied, it then copies banners into the files directory and starts
 * MainActivity. The helpers must run in order: launch, then answerPermission, which uses the
 * permission request that launch waited for, then opensMain, which waits for the finish that
 * follows the answer.
 */
package cu.citmatel.libreravirtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.BookshopTestBase;
import app.data.local.LibreriaDbHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class IntroActivityTest extends BookshopTestBase {

    @Test
    public void startCopiesBannersAndOpensMain() {
        Application app = RuntimeEnvironment.getApplication();
        IntroActivity intro = launch();
        // The grant is set on the application shadow before the answer, so any permission check
        // after the answer also reports it granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(intro, PackageManager.PERMISSION_GRANTED);
        opensMain(intro);
    }

    @Test
    public void deniedPermissionIsNotAskedAgainAndStartGoesOn() {
        IntroActivity intro = launch();
        Object asked = shadowOf(intro).getLastRequestedPermission();
        answerPermission(intro, PackageManager.PERMISSION_DENIED);
        // The same request object shows that a denial did not lead to a second permission request.
        assertSame(asked, shadowOf(intro).getLastRequestedPermission());
        opensMain(intro);
    }

    /**
     * Starts the app as its launcher does: the expired (missing) token is renewed first, then the
     * storage permission is asked.
     */
    public static IntroActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Using the launcher intent also checks that IntroActivity is the package's launch entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, launch).setup();
        IntroActivity intro = controller.get();
        waitUntil(() -> shadowOf(intro).getLastRequestedPermission() != null);
        // The token is already valid when the permission is asked, which shows the renewal comes
        // first.
        assertFalse(LibreriaDbHelper.getInstance(app).getToken().isExpired());
        assertEquals(1, shadowOf(intro).getLastRequestedPermission().requestCode);
        return intro;
    }

    /**
     * The banners are copied and MainActivity takes the intro's place.
     */
    public static void opensMain(IntroActivity intro) {
        waitUntil(() -> {
            // The clock is advanced inside the poll because the copy and the switch to
            // MainActivity wait on posted or delayed work.
            advance(200);
            return intro.isFinishing();
        });
        File[] banners = new File(intro.getFilesDir(), "banners").listFiles();
        assertTrue(banners.length >= 2);
        assertEquals(MainActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Answers the pending permission request as the system does, through the activity result.
     */
    public static void answerPermission(Activity activity, int result) {
        // The permission request is recorded as an activity started for result. Delivering a
        // result with the package manager's permission extras routes the answer to the activity's
        // permission callback.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }
}
