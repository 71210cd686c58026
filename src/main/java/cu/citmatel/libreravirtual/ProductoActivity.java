/*
 * Shows one catalogue product: its details, its cover image, and the items (each with a format)
 * that can be added to the cart through a dialog or opened by URL. onCreate wires up the search
 * box, the cart badge, the banner slideshow, the info tabs and the retry button, then calls
 * loadProduct. loadProduct reads the stored session and either fetches the product or first
 * refreshes the token and then calls itself again. The product detail request and the item list
 * request run one after the other. The content layout becomes visible only when both succeed, and
 * any failure shows the error layout instead. ProductAdapter renders the shared list field, and
 * its holders react to taps on each row.
 */
package cu.citmatel.libreravirtual;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

import app.ui.AddToCartListener;
import app.ui.BuyClickListener;
import app.ui.DialogCloseListener;
import app.ui.ProductBackListener;
import app.ui.ProductSlideshowTask;
import app.network.TokenInterceptor;
import app.data.local.LibreriaDbHelper;
import app.net.SslUtils;
import app.network.ApiClient;
import app.network.ApiClientHolder;
import app.network.model.CatalogueProduct;
import app.network.model.ProductItem;
import app.network.model.Session;
import app.network.model.TokenRequest;
import app.network.model.TokenResponse;
import app.network.model.User;
import lib.ui.UiUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLContext;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductoActivity extends AppCompatActivity {
    public ProductAdapter adapter;
    public List<ProductItem> list;
    public ConstraintLayout contentLayout;
    public TextView titulo, tematicas, descripcion;
    public TextView editorial, autor;
    public Context context = this;
    public CatalogueProduct product;
    public TextView cantProd;
    public RelativeLayout cantProdRl;
    /**
     * Choices offered by QuantityAdapter in the purchase dialog. The spinner is set to index 0, so
     * the default quantity is 1.
     */
    public int[] quantities = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    public ImageView image;
    public Session session;
    public RecyclerView downloadsRecycler;
    public ProgressBar progressBar;
    public RelativeLayout errorLayout;
    public Button retryButton;
    public LibreriaDbHelper cartDbHelper;
    /**
     * A new builder is made on every setupClient call. Only the Picasso downloader is built from
     * it; apiInterface comes from ApiClient separately.
     */
    public OkHttpClient.Builder clientBuilder = null;
    public ApiInterface apiInterface;
    public Picasso retrofit;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Removes the exit animation, matching the zero transitions used whenever this screen
        // starts another activity.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_producto);

        apiInterface = ApiClient.getClient(context)
                .create(ApiInterface.class);
        cartDbHelper = LibreriaDbHelper.getInstance(context);
        session = cartDbHelper.getToken();
        // setupClient must run before loadProduct, because the detail callback loads the cover
        // through the Picasso instance it builds.
        setupClient();

        SearchView s = findViewById(R.id.search);
        // Submitting a query hands it to MainActivity under the "buscar" extra. Returning false
        // lets the SearchView also perform its default submit action.
        s.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent i = new Intent(context, MainActivity.class);
                i.putExtra("from", "buscar");
                i.putExtra("buscar", query);
                startActivity(i);
                overridePendingTransition(0, 0);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        String id = getIntent().getStringExtra("id");
        cantProdRl = findViewById(R.id.cant_prod_rl);
        // The cart badge opens MainActivity on its cart section, selected by "from" set to
        // "carro".
        cantProdRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, MainActivity.class);
                i.putExtra("from", "carro");
                startActivity(i);
                overridePendingTransition(0, 0);
            }
        });
        cantProd = findViewById(R.id.cant_prod);
        // The count is read once from the local database when the screen is created.
        cantProd.setText(Integer.toString(cartDbHelper.countPurchases()));
        final File directory = new File(getFilesDir(), "banners");
        // The banner images saved under the app's files directory are shuffled below and then
        // handed to ProductSlideshowTask.
        final File[] archivos = directory.listFiles();
        final ImageView img = findViewById(R.id.header);

        int start = 0;
        int j = 1;

        // The start values 0 and 1 are wrapped in one-element arrays, so the task receives holders
        // it can change in place rather than copies of the ints.
        final int[] i = {start};
        final int[] k = {j};
        final Handler handler = new Handler();
        Random rnd = new Random();
        // Baraja los banners antes de mostrarlos
        for (int o = archivos.length - 1; o > 0; o--) {
            // This is a Fisher–Yates shuffle: for o from the last index down to 1, it picks an
            // index in 0..o and swaps. With 3 files, o=2 picks from 0..2 and o=1 from 0..1, which
            // gives every order the same chance.
            int index = rnd.nextInt(o + 1);
            // Simple swap
            File a = archivos[index];
            archivos[index] = archivos[o];
            archivos[o] = a;
        }
        // The first slideshow step runs 100 ms after onCreate, on the handler created above.
        handler.postDelayed(new ProductSlideshowTask(this, archivos, i, k, img, handler), 100);
        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new ProductBackListener(this));

        contentLayout = findViewById(R.id.content);
        // The content stays hidden and the progress bar visible until loadProduct's requests
        // settle.
        contentLayout.setVisibility(View.GONE);
        titulo = findViewById(R.id.title);
        descripcion = findViewById(R.id.descripcion);
        tematicas = findViewById(R.id.tematicas);
        editorial = findViewById(R.id.editorial);
        autor = findViewById(R.id.autor);
        image = findViewById(R.id.imagen);
        downloadsRecycler = findViewById(R.id.descargables);
        // The list starts empty so that getItemCount works before the item request returns. The
        // callback later replaces this reference, and the adapter reads the field on each call.
        list = new LinkedList<>();
        adapter = new ProductAdapter();
        LinearLayoutManager la = new LinearLayoutManager(context);
        downloadsRecycler.setLayoutManager(la);
        downloadsRecycler.setItemAnimator(new DefaultItemAnimator());
        downloadsRecycler.setAdapter(adapter);

        errorLayout = findViewById(R.id.error_rl);
        errorLayout.setVisibility(View.GONE);
        TextView txt = findViewById(R.id.text1);

        retryButton = findViewById(R.id.reintentar);
        // The retry listener gets the same product id that came in the intent.
        retryButton.setOnClickListener(new BuyClickListener(this, id));

        progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);

        TabLayout tabs = findViewById(R.id.tabs_fake);
        // Both selecting and reselecting a tab open InfoActivity with the tab index as "pos", so
        // tapping the already selected tab still navigates.
        TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Intent intent = new Intent(context, InfoActivity.class);
                intent.putExtra("pos", tab.getPosition());
                startActivity(intent);
                overridePendingTransition(0, 0);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Intent intent = new Intent(context, InfoActivity.class);
                intent.putExtra("pos", tab.getPosition());
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        };
        tabs.addOnTabSelectedListener(listener);
        // All view fields above must already be assigned, because the callbacks of this load write
        // to them.
        loadProduct(id);
    }

    /**
     * Configura el cliente para las consultas http.
     */
    public final void setupClient() {
        clientBuilder = new OkHttpClient.Builder();
        Interceptor inte = new TokenInterceptor(this);
        // The token interceptor is added before the Picasso client is built, so every image
        // request passes through TokenInterceptor.
        clientBuilder.addInterceptor(inte).build();
        SSLContext sslc = null;
        try {
            // Trust comes from a certificate bundled as a raw resource. If reading it or building
            // the context throws, the trace is printed and sslc stays null.
            sslc = SslUtils.createSslContext(context.getResources().openRawResource(R.raw.autoridadcertificadoraxetid));
        } catch (CertificateException | IOException | KeyStoreException | KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // With a null context the builder keeps OkHttp's default TLS settings.
        if(sslc != null)
            clientBuilder.sslSocketFactory(sslc.getSocketFactory(), SslUtils.getTrustManager());
        Picasso.Builder builder = new Picasso.Builder(this);
        // sslSocketFactory must be set before this build, or the downloader's client would not use
        // the bundled certificate.
        builder.downloader(new OkHttp3Downloader(clientBuilder.build()));
        // This field holds the Picasso instance. Its downloads go through the same OkHttp builder,
        // interceptor included.
        // The replaced loader is shut down, so that its threads and memory cache do not pile up.
        if (retrofit != null)
            retrofit.shutdown();
        retrofit = builder.build();
    }

    /**
     * Carga el producto de acuerdo a su id.
     *
     * @param id El id del producto.
     */
    public final void loadProduct(final String id) {
        // The session is reread from the database on every call, so a token saved by the refresh
        // branch below is picked up when this method calls itself.
        session = cartDbHelper.getToken();
        // A valid token leads straight to the product details; an expired one is refreshed first.
        if (!session.isExpired()) {
            apiInterface.getDetailProductApi(id).enqueue(new Callback<CatalogueProduct>() {
                @Override
                public void onResponse(Call<CatalogueProduct> call, Response<CatalogueProduct> response) {
                    if (response.isSuccessful()) {
                        // Kept in a field because ProductAdapter falls back to this product's
                        // title for items without a name.
                        product = response.body();
                        titulo.setText(product.getTitle());
                        // The description is parsed as HTML markup into styled text.
                        descripcion.setText(Html.fromHtml(product.getDescription()));
                        if(product.getEditorial() != null) {
                            // The literal string "null" is treated like a missing or empty
                            // editorial, and the line is hidden.
                            if(product.getEditorial().equals("null") || product.getEditorial().equals("")) {
                                editorial.setVisibility(View.GONE);
                            }
                            else {
                                editorial.setText(context.getString(R.string.editorial) + " " + product.getEditorial());
                                editorial.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                            editorial.setVisibility(View.GONE);
                        // Themes are always shown, prefixed with the localized label, whatever
                        // getThemes returns.
                        tematicas.setText(context.getString(R.string.tematicas)
                                + " " + product.getThemes());
                        if(product.getAuthor() != null) {
                            // Same rule as for the editorial: null, "null" or "" hides the author
                            // line.
                            if(product.getAuthor().equals("null") || product.getAuthor().equals("")) {
                                autor.setVisibility(View.GONE);
                            }
                            else {
                                autor.setText(context.getString(R.string.autor) + " "+ product.getAuthor());
                                autor.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                            autor.setVisibility(View.GONE);
                        // While the cover downloads a placeholder is shown, and an error image
                        // replaces it if the download fails.
                        RequestCreator creator = retrofit.load(product.getImage());
                        creator.placeholder(R.drawable.descargando);
                        creator.error(R.drawable.errorimg);
                        creator.into(image, null);

                        // The item list is requested only after the details arrive, using the id
                        // from the response rather than the id argument.
                        apiInterface.getProductsForProductApi(product.getId()).enqueue(new Callback<List<ProductItem>>() {
                            @Override
                            public void onResponse(Call<List<ProductItem>> call, Response<List<ProductItem>> response) {
                                // The progress bar is hidden only here or in a failure branch, so
                                // it stays visible across both requests.
                                progressBar.setVisibility(View.GONE);
                                if(response.isSuccessful()) {
                                    errorLayout.setVisibility(View.GONE);
                                    contentLayout.setVisibility(View.VISIBLE);
                                    // The field is replaced rather than filled. This works because
                                    // getItemCount and onBindViewHolder read list on every call.
                                    list = response.body();
                                    adapter.notifyDataSetChanged();
                                }
                                else {
                                    errorLayout.setVisibility(View.VISIBLE);
                                    contentLayout.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailure(Call<List<ProductItem>> call, Throwable t) {
                                progressBar.setVisibility(View.GONE);
                                errorLayout.setVisibility(View.VISIBLE);
                                contentLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                    else {
                        // A non-success details response, such as a 404, ends the load without
                        // requesting items.
                        progressBar.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<CatalogueProduct> call, Throwable t) {
                    errorLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        else {
            // The refresh goes through a client obtained from ApiClientHolder, not through
            // apiInterface.
            ApiInterface targetApi = ApiClientHolder.getClient(context).create(ApiInterface.class);
            // The request carries both the current access token and the current refresh token.
            targetApi.postToken(new TokenRequest(2L, session.getAccessToken(), session.getRefreshToken())).enqueue(new Callback<TokenResponse>() {
                @Override
                public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                    if(response.isSuccessful()) {
                        TokenResponse t = response.body();
                        // expiresIn is in seconds and the stored expiry in epoch milliseconds. For
                        // "3600", the new expiry is now plus 3,600,000 ms.
                        session = new Session(t.getAccessToken(), new Date().getTime() + (Long.parseLong(t.getExpiresIn()) * 1000),
                                t.getRefreshToken());
                        // Order matters: the token is saved first because the recursive
                        // loadProduct reads the session from the database. Then the Picasso client
                        // is rebuilt before the retry.
                        cartDbHelper.saveToken(session);
                        setupClient();
                        // Retries with the same id. This time the first branch runs if the saved
                        // session reports it is not expired.
                        loadProduct(id);
                    }
                    else {
                        // If the refresh is rejected, the product is never requested and only the
                        // error layout remains.
                        progressBar.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<TokenResponse> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Spinner adapter over quantities: positions 0 to 9 map to values 1 to 10.
     */
    public class QuantityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return quantities.length;
        }

        @Override
        public Object getItem(int position) {
            return quantities[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is the quantity itself, so position 0 has id 1.
            return quantities[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is and only its text changes; a row is inflated only
            // when none is supplied.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the root layout parameters from the XML are not
                // applied.
                convertView = inflater.inflate(R.layout.item_spinner_compra, null);
            }
            TextView textView = convertView.findViewById(R.id.spin);
            textView.setText(Integer.toString(quantities[position]));
            return convertView;
        }
    }
    /**
     * Every holder this untyped adapter creates is a ProductHolder, which the cast in
     * onBindViewHolder relies on.
     */
    public class ProductAdapter extends RecyclerView.Adapter {
        public final ProductoActivity activity = ProductoActivity.this;

        @Override
        public int getItemCount() {
            // Reads the list field on each call, so a newly assigned list is seen after
            // notifyDataSetChanged.
            return list.size();
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ProductHolder holder = (ProductHolder) viewHolder;
            ProductItem current = list.get(i);
            String name = current.getName(), price, precioUsd;
            // Type codes "1" to "6" pick specific icons, and any other string falls back to the
            // print icon.
            switch (current.getType()) {
                case "1":
                    holder.icon.setImageResource(R.drawable.ic_ebook);
                    break;
                case "2":
                    holder.icon.setImageResource(R.drawable.ic_app);
                    break;
                case "3":
                    holder.icon.setImageResource(R.drawable.ic_video);
                    break;
                case "4":
                    holder.icon.setImageResource(R.drawable.ic_audiolibro);
                    break;
                case "5":
                    holder.icon.setImageResource(R.drawable.ic_multimedia);
                    break;
                case "6":
                    holder.icon.setImageResource(R.drawable.ic_libro);
                    break;
                default:
                    holder.icon.setImageResource(R.drawable.ic_print);
                    break;
            }
            // Price text by case: both prices give "12 euro -- 10 usd", and only a USD price gives
            // "10 usd". When USD is missing, the euro text loses its separator, so "12" gives "12
            // euro"; with neither price the text stays empty.
            if(current.getPrice() != null)
                price = current.getPrice() + " euro -- ";
            else
                price = "";
            if(current.getPriceUsd() != null)
                precioUsd = current.getPriceUsd() + " usd";
            else {
                precioUsd = "";
                if(current.getPrice() != null)
                    price = current.getPrice() + " euro";
            }
            // product is already set here, since the item list is requested only after the details
            // succeed.
            String title = product.getTitle();
            if(name == null)
                name = title;

            // A row reads, for example, "Name (PDF)". Items without a name show the parent
            // product's title instead.
            holder.name.setText(name + " (" + current.getFormat() + ")");
            // Items with a non-empty URL show no price, matching the click handler, which opens
            // them instead of the purchase dialog.
            if(current.getUrl() != null && !current.getUrl().equals(""))
                holder.precio.setText("");
            else
                holder.precio.setText(price + precioUsd);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ProductHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_descargable, viewGroup, false));
        }

        /**
         * Binds one item row and handles taps on the whole row.
         */
        public class ProductHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final ProductAdapter adapter = ProductAdapter.this;
            public ImageView icon;
            public TextView name, precio;

            public ProductHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                name = itemView.findViewById(R.id.texto);
                precio = itemView.findViewById(R.id.precio);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION occurs while the adapter is updating. A tap at that moment is
                // ignored rather than indexing the list with -1.
                int i = getAdapterPosition();
                if (i != RecyclerView.NO_POSITION) {
                    // The logged-in user is read at tap time. Without one, only a message is shown
                    // and nothing else happens.
                    User user = cartDbHelper.getLoggedUser();
                    if(user != null) {
                        ProductItem current = list.get(i);
                        // An item with no URL goes through the purchase dialog, while one with a
                        // URL is handed to another app.
                        if(current.getUrl() == null || current.getUrl().equals("")) {
                            final Dialog dialogBodyBuy = new Dialog(context);
                            dialogBodyBuy.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogBodyBuy.setContentView(R.layout.dialog_add_compra);
                            dialogBodyBuy.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
                            // The animation style is set on the window attributes before show, so
                            // it applies when the dialog appears.
                            dialogBodyBuy.getWindow().getAttributes().windowAnimations = R.style.animation;
                            Button close = dialogBodyBuy.findViewById(R.id.cerrar);
                            close.setOnClickListener(new DialogCloseListener(dialogBodyBuy));
                            Spinner quantitySpinnerCompra = dialogBodyBuy.findViewById(R.id.cantidad_spin);
                            QuantityAdapter quantityAdapterCompra = new QuantityAdapter();
                            quantitySpinnerCompra.setAdapter(quantityAdapterCompra);
                            quantitySpinnerCompra.setSelection(0);
                            // A limit of "1" locks the spinner at its first entry, quantity 1.
                            // getLimit must not return null at this point.
                            if(current.getLimit().equals("1"))
                                quantitySpinnerCompra.setEnabled(false);
                            else
                                quantitySpinnerCompra.setEnabled(true);
                            Button add = dialogBodyBuy.findViewById(R.id.aceptar);
                            // The listener receives this holder, the item, the quantity spinner,
                            // the user and the dialog.
                            add.setOnClickListener(new AddToCartListener(this, current, quantitySpinnerCompra, user, dialogBodyBuy));
                            dialogBodyBuy.show();
                        }
                        else {
                            try {
                                // ACTION_VIEW lets any installed app handle the URL. If none can,
                                // ActivityNotFoundException is caught and a toast asks the user to
                                // install a browser.
                                Intent i2 = new Intent(Intent.ACTION_VIEW);
                                i2.setData(Uri.parse(current.getUrl()));
                                context.startActivity(i2);
                            } catch (ActivityNotFoundException exception) {
                                Toast.makeText(context, "Por favor instale un navegador web", Toast.LENGTH_LONG).show();
                                exception.printStackTrace();
                            }
                        }
                    }
                    else
                        UiUtils.showMessage(context, "Debe iniciar sesión para poder agregar productos.");
                }
            }
        }
    }
}
