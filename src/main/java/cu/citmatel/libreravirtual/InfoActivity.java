package cu.citmatel.libreravirtual;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import b.b.c.h;

import com.google.android.material.tabs.TabLayout;

import cu.citmatel.r1ddl3.libreravirtual.R;

import app.ui.BackClickListener;
import app.ui.InfoSlideshowTask;
import app.ui.ScrollToTopListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class InfoActivity extends h {

    public ImageView backButton;
    public ImageView topBanner;

    public String[] titles;
    public String[] descriptions;

    public int position;

    public static final int DEFAULT_POSITION = 0;

    public boolean loaded = false;

    @Override
    public void onBackPressed() {
        BackNavigation.handleBack();
        // Passing 0, 0 before finish() disables the exit animation.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        position = getIntent().getIntExtra("pos", DEFAULT_POSITION);

        // titles and descriptions are parallel arrays in the same order. The adapter's count
        // follows titles.length, so both must keep four entries.
        titles = new String[]{
                getString(R.string.quienes), getString(R.string.terminos),
                getString(R.string.preguntas), getString(R.string.contactos)
        };

        descriptions = new String[]{
                getString(R.string.texto_quienes_somos), getString(R.string.terminos_condiciones),
                getString(R.string.preguntas_frecuentes), getString(R.string.text_contactos)
        };

        /**** Imagen *****/
        File dir = new File(this.getFilesDir(), "banners");
        File[] files = dir.listFiles();
        final ImageView header = findViewById(R.id.header);
        // One-element arrays are passed so a change made through them is seen by every holder of
        // the same reference.
        int[] pos = {0};
        int[] sentido = {1};
        final Handler handler = new Handler();
        Random rnd = new Random();
        // shuffle the banner order
        for (int i = files.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            File temp = files[index];
            files[index] = files[i];
            files[i] = temp;
        }

        // The handler was created on the main thread in onCreate, so the slideshow task runs on
        // the UI thread, first after 100 ms.
        handler.postDelayed(new InfoSlideshowTask(this, files, pos, sentido, header, handler), 100);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new BackClickListener(this));

        topBanner = findViewById(R.id.top);

        final ViewPager pager = findViewById(R.id.pager);

        topBanner.setOnClickListener(new ScrollToTopListener(pager));

        final TabLayout tabs = findViewById(R.id.tabs);

        TabLayout.d_2 tabListener = new TabLayout.d_2() {
            @Override
            public void b(TabLayout.g tab) {
                topBanner.setVisibility(View.GONE);
                pager.setCurrentItem(tab.d);
            }

            @Override
            public void a(TabLayout.g tab) {

            }

            @Override
            public void c(TabLayout.g tab) {

            }
        };

        // Adds the listener only if it is not already present, so it is never registered twice.
        if (!tabs.F.contains(tabListener))
            tabs.F.add(tabListener);

        pager.setAdapter(new InfoPagerAdapter(this));
        pager.setVerticalFadingEdgeEnabled(true);

        ViewPager.i pagerListener = new ViewPager.i() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void b(int state) {

            }

            @Override
            public void c(int position) {
                // Acts on the tab at the new page index, keeping the tab row in step with the
                // pager.
                tabs.g(position).a();
            }
        };

        // The list is created here if still null, before the listener is added.
        if (pager.S == null) {
            pager.S = new ArrayList<>();
        }
        pager.S.add(pagerListener);

        pager.setCurrentItem(position);

        // Runs 100 ms later rather than directly in onCreate, using the position read from the
        // "pos" extra.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TabLayout.g tab = tabs.g(position);
                tab.a();
            }
        }, 100);
    }

    public class InfoPagerAdapter extends b.x.a.a_2 {

        public LayoutInflater inflater;

        public Context context;

        public InfoPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int a() {
            return titles.length;
        }
    }
}
