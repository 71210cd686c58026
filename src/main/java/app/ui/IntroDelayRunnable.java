/*
 * Waits one second, then starts MainActivity from IntroActivity. new Handler() binds to the
 * calling thread's Looper, so run must execute on a thread that has one.
 */
package app.ui;

import android.os.Handler;

import cu.citmatel.libreravirtual.IntroActivity;

public final class IntroDelayRunnable implements Runnable {
    public final IntroActivity.AssetCopyThread owner;

    @Override
    public final void run() {
        final IntroActivity activity = owner.activity;
        new Handler().postDelayed(new StartMainRunnable(activity, activity), 1000L);
    }

    public IntroDelayRunnable(IntroActivity.AssetCopyThread owner) {
        this.owner = owner;
    }
}
