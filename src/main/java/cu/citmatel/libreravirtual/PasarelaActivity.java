package cu.citmatel.libreravirtual;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import cu.citmatel.r1ddl3.libreravirtual.R;

import app.ui.PasarelaBackListener;

import java.util.Objects;

public class PasarelaActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pasarela);

        WebView wv = findViewById(R.id.webView);

        // The "pagina" extra is required: requireNonNull throws if the intent carries no extras.
        String pagina = Objects.requireNonNull(getIntent().getExtras()).getString("pagina");
        wv.getSettings().setJavaScriptEnabled(true);

        wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The extra is loaded as an HTML string, not a URL, with JavaScript enabled and cached
        // content preferred. Unlike loadData, this takes "#", "%" and accents as they are.
        wv.loadDataWithBaseURL(null, pagina, "text/html", "UTF-8", null);

        ((ImageView)findViewById(R.id.back)).setOnClickListener(new PasarelaBackListener(this));
    }
}
