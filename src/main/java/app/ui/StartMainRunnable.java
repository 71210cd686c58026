/*
 * Replaces IntroActivity with MainActivity without a transition animation.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

import cu.citmatel.libreravirtual.IntroActivity;
import cu.citmatel.libreravirtual.MainActivity;

public final class StartMainRunnable implements Runnable {
    public final IntroActivity introActivity;
    public final Activity context;

    @Override
    public final void run() {
        IntroActivity intro = introActivity;
        Activity activity = context;
        intro.startActivity(new Intent(intro, MainActivity.class));
        // Zero for both animations suppresses the switch animation; the call must come right after
        // startActivity to apply to it.
        activity.overridePendingTransition(0, 0);
        // Finishing the intro keeps the back key from returning to it.
        intro.finish();
    }

    public StartMainRunnable(IntroActivity intro, Activity activity) {
        this.introActivity = intro;
        this.context = activity;
    }
}
