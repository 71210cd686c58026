/*
 * Shows four information pages in a ViewPager that is kept in step with a TabLayout, under a
 * header image cycled by InfoSlideshowTask; each page is a title and a text taken from string
 * resources. onCreate reads the starting page from the "pos" extra and fills the parallel titles
 * and descriptions arrays that InfoPagerAdapter reads. It shuffles the files of the banners
 * directory and hands them to the slideshow after 100 ms. Selecting a tab hides the top banner and
 * moves the pager, and selecting a page selects its tab.
 */
package cu.citmatel.libreravirtual;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import cu.citmatel.r1ddl3.libreravirtual.R;

import app.ui.BackClickListener;
import app.ui.InfoSlideshowTask;
import app.ui.ScrollToTopListener;
import app.ui.ScrollVisibilityListener;

import java.io.File;
import java.util.Random;

public class InfoActivity extends AppCompatActivity {

    public ImageView backButton;
    public ImageView topBanner;

    /**
     * Parallel to descriptions: index i of each array holds page i. getCount uses only the length
     * of titles, so both arrays must stay the same length.
     */
    public String[] titles;
    public String[] descriptions;

    public int position;

    public static final int DEFAULT_POSITION = 0;

    public boolean bannerShown = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        position = getIntent().getIntExtra("pos", DEFAULT_POSITION);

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
        // These one-element arrays act as mutable holders, so the slideshow task can change their
        // values in place from one run to the next.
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

        handler.postDelayed(new InfoSlideshowTask(this, files, pos, sentido, header, handler), 100);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new BackClickListener(this));

        topBanner = findViewById(R.id.top);

        final ViewPager pager = findViewById(R.id.pager);

        topBanner.setOnClickListener(new ScrollToTopListener(pager));

        final TabLayout tabs = findViewById(R.id.tabs);

        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                topBanner.setVisibility(View.GONE);
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        tabs.addOnTabSelectedListener(tabListener);

        pager.setAdapter(new InfoPagerAdapter(this));
        pager.setVerticalFadingEdgeEnabled(true);

        ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                tabs.getTabAt(position).select();
            }
        };

        pager.addOnPageChangeListener(pagerListener);

        pager.setCurrentItem(position);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Here position is the activity field, not the listener parameter of the same
                // name, so the tab matching the starting page is selected after the 100 ms delay.
                TabLayout.Tab tab = tabs.getTabAt(position);
                tab.select();
            }
        }, 100);
    }

    public class InfoPagerAdapter extends PagerAdapter {

        /**
         * Holds the enclosing activity, which the ScrollVisibilityListener that receives this
         * adapter can reach.
         */
        public final InfoActivity activity = InfoActivity.this;

        public LayoutInflater inflater;

        public Context context;

        public InfoPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        /**
         * Inflates page i with its title and text; scrolling it shows or hides the top banner.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            View view = inflater.inflate(R.layout.item_info, container, false);
            ((TextView) view.findViewById(R.id.titulo)).setText(titles[i]);
            ((TextView) view.findViewById(R.id.descripcion)).setText(descriptions[i]);
            NestedScrollView scroll = view.findViewById(R.id.scroll);
            scroll.setOnScrollChangeListener(new ScrollVisibilityListener(this));
            // The adapter adds the view to the container here and removes it in destroyItem,
            // because ViewPager does neither itself.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int i, Object object) {
            container.removeView((View) object);
        }
    }
}
