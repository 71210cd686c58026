/*
 * Drives an endless cross-fading slideshow of image files in an ImageView of MainActivity. Two
 * one-element int arrays hold the indices of the current and next file, so the position carries
 * over between passes and is shared with their creator. Each pass fades from one file to the
 * other, advances both indices with wraparound and schedules itself again.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.widget.ImageView;

import cu.citmatel.libreravirtual.MainActivity;

import java.io.File;

public class MainSlideshowTask implements Runnable {

    public final MainActivity activity;
    public final File[] files;
    public final int[] firstIndex;
    public final int[] secondIndex;
    public final ImageView imageView;
    public final Handler handler;

    public MainSlideshowTask(MainActivity activity, File[] files, int[] firstIndex, int[] secondIndex, ImageView imageView, Handler handler) {
        this.activity = activity;
        this.files = files;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        this.imageView = imageView;
        this.handler = handler;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Drawable fadeIn = Drawable.createFromPath(files[firstIndex[0]].getAbsolutePath());
                Drawable fadeOut = Drawable.createFromPath(files[secondIndex[0]].getAbsolutePath());
                final TransitionDrawable transition = new TransitionDrawable(new Drawable[]{fadeIn, fadeOut});
                transition.setCrossFadeEnabled(true);
                imageView.setImageDrawable(transition);
                long animationTime = 2000;
                transition.startTransition((int) animationTime);
                // With three files and indices starting at 0 and 1, successive passes fade 0 to 1,
                // 1 to 2, then 2 to 0.
                firstIndex[0]++;
                secondIndex[0]++;
                if (secondIndex[0] == files.length) {
                    secondIndex[0] = 0;
                }
                if (firstIndex[0] == files.length) {
                    firstIndex[0] = 0;
                }
                // The inner runnable reposts itself, so later passes run straight from the handler
                // without another runOnUiThread. 6000 ms per pass leaves 4000 ms of still image
                // after the 2000 ms fade.
                handler.postDelayed(this, 6000);
            }
        });
    }
}
