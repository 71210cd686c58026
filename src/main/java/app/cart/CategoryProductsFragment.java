/*
 * Shows the products of one category in a grid. They are fetched through Retrofit and drawn by a
 * Picasso loader whose OkHttp client adds TokenInterceptor and trusts a certificate authority
 * bundled as a raw resource. onCreateView wires the views and the scroll-to-top button, then calls
 * loadProducts. loadProducts either fetches the products or refreshes an expired token, and the
 * refresh calls loadProducts again once the new session is stored. The fields products, session
 * and imageLoader are shared by the callbacks, the adapter and the helpers. A static instance lets
 * newInstance return the same fragment with new arguments.
 */
package app.cart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.local.LibreriaDbHelper;
import app.net.SslUtils;
import app.network.ApiClient;
import app.network.ApiClientHolder;
import app.network.TokenInterceptor;
import app.network.model.CatalogueProduct;
import app.network.model.Session;
import app.network.model.TokenRequest;
import app.network.model.TokenResponse;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import common.view.LayoutUtils;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.ProductoActivity;
import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Grid of the products of one category. If the stored session has expired, the token is refreshed
 * before the products are loaded.
 */
public class CategoryProductsFragment extends Fragment {
    /**
     * One shared instance, which newInstance reuses.
     */
    public static CategoryProductsFragment instance;

    /**
     * The root view inflated in onCreateView and returned to the framework.
     */
    public View view;
    /**
     * The local store: it supplies the saved session and receives the refreshed one.
     */
    public LibreriaDbHelper store;
    /**
     * The in-memory session. Its expiry decides which branch loadProducts takes, and a successful
     * refresh replaces it.
     */
    public Session session;

    /**
     * Rebuilt by loadImageLoader. The adapter reads it on every bind, so a replacement is used for
     * the next rows drawn.
     */
    public Picasso imageLoader;

    /**
     * Each successful product response replaces this list rather than editing it.
     */
    public List<CatalogueProduct> products;

    /**
     * The category id as text, taken from the "id" argument and parsed as a long in loadProducts.
     */
    public String categoryText;
    /**
     * The category title, taken from the "tittle" argument and shown in titleView.
     */
    public String categoryName;

    public TextView titleView;

    public RecyclerView productsView;
    public ProductAdapter adapter;
    /**
     * Found in the activity's layout, not in this fragment's view.
     */
    public ImageView topButton;
    public RelativeLayout errorLayout;
    public ProgressBar progressBar;

    public Context context;

    /**
     * The service for product requests, built from ApiClient. Token requests use a service from
     * ApiClientHolder instead.
     */
    public ApiInterface api;

    /**
     * Set to false in onCreateView, together with the invisible topButton.
     */
    public boolean topButtonShown;

    /**
     * Replaced by a new builder on every loadImageLoader call.
     */
    public OkHttpClient.Builder clientBuilder = null;

    /**
     * Reuses the shared instance when there is one and gives it a new bundle each time. The keys
     * "id" and "tittle", spelling included, must match those read in onCreateView.
     */
    public static CategoryProductsFragment newInstance(String text,
            String categoryName) {
        // A new fragment is made only when none exists. Otherwise the same object is returned
        // again, and the bundle from the latest call replaces the earlier one.
        if (instance == null)
            instance = new CategoryProductsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", text);
        bundle.putString("tittle", categoryName);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_productosx_categoria, container, false);

        this.context = getContext();
        // A new service is created from the shared client each time the view is created.
        api = ApiClient.getClient(this.context).create(ApiInterface.class);
        store = LibreriaDbHelper.getInstance(this.context);
        // The stored session is read once here. loadProducts checks its expiry on every call.
        session = store.getToken();

        // categoryText must hold a number: loadProducts passes it to Long.parseLong, which throws
        // NumberFormatException on null or non-numeric text.
        if (getArguments() != null) {
            categoryText = getArguments().getString("id");
            categoryName = getArguments().getString("tittle");
        }

        // Must run before the adapter binds a row, because onBindViewHolder loads images through
        // imageLoader.
        loadImageLoader();

        titleView = view.findViewById(R.id.title);
        titleView.setText(categoryName);

        ((SearchView) ((MainActivity) context).findViewById(R.id.search)).setVisibility(View.VISIBLE);

        productsView = view.findViewById(R.id.productos_rv);
        // Starts empty, so getItemCount returns 0 until a response replaces the list.
        products = new LinkedList<>();
        adapter = new ProductAdapter();
        // The column count comes from a resource, so it can differ per device configuration.
        int columns = context.getResources().getInteger(R.integer.columnas);
        // The value from that resource is the number of products per row; for example, 2 gives two
        // products side by side.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.context, columns);
        productsView.setLayoutManager(gridLayoutManager);
        productsView.setItemAnimator(new DefaultItemAnimator());
        productsView.setAdapter(adapter);

        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        NestedScrollView nestedScrollView = view.findViewById(R.id.scroll);
        // On getActivity(). It stays invisible until ScrollVisibilityListener changes it; tapping
        // it scrolls the NestedScrollView to the top.
        topButton = getActivity().findViewById(R.id.top);
        topButton.setOnClickListener(new ScrollToTopListener(nestedScrollView));
        topButton.setVisibility(View.INVISIBLE);
        topButtonShown = false;
        nestedScrollView.setOnScrollChangeListener(new ScrollVisibilityListener(this));

        errorLayout = (RelativeLayout) view.findViewById(R.id.error_rl);
        // Hidden at the start. Every failed request in loadProducts makes it visible.
        errorLayout.setVisibility(View.GONE);

        ((Button) view.findViewById(R.id.reintentar)).
                setOnClickListener(new RetryClickListener(this));

        // The first load starts while the view is still being created, before it is returned.
        loadProducts();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A destroyed fragment is no longer the shared instance, so that it does not keep its activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this)
            instance = null;
    }

    /**
     * Builds a new OkHttp client with TokenInterceptor and a Picasso instance on it. It runs
     * again after each token refresh and replaces the previous imageLoader.
     */
    public final void loadImageLoader() {
        // The interceptor is added to the builder. The client returned by this build() is not
        // kept; Picasso uses the client built further down from the same builder.
        clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addInterceptor(new TokenInterceptor(context)).build();

        // Images are fetched over TLS trusting the certificate authority bundled as a raw resource
        SSLContext sslContext = null;
        try {
            // Any failure while creating the context is only printed, and sslContext stays null.
            sslContext = SslUtils.createSslContext(context.getResources().openRawResource(R.raw.autoridadcertificadoraxetid));
        } catch (CertificateException | IOException | KeyStoreException | KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Without an SSL context, the client keeps OkHttp's default TLS setup.
        if(sslContext != null) {
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), SslUtils.getTrustManager());
        }

        Picasso.Builder builtPicasso = new Picasso.Builder(context);
        // The client is built only after sslSocketFactory is set, so the TLS setting applies to
        // image downloads.
        builtPicasso.downloader(new OkHttp3Downloader(clientBuilder.build()));
        // The replaced loader is shut down, so that its threads and memory cache do not pile up.
        if (imageLoader != null)
            imageLoader.shutdown();
        imageLoader = builtPicasso.build();
    }

    /**
     * Shows the progress bar and hides the grid. It then either fetches the category's products or
     * refreshes the token; a successful refresh calls this method again.
     */
    public final void loadProducts() {
        progressBar.setVisibility(View.VISIBLE);
        productsView.setVisibility(View.GONE);

        // Raw types, because the two branches use different response types.
        Call request;
        Callback callback;
        // Expiry is checked on the in-memory session, which the refresh branch replaces before it
        // calls this method again.
        if (!session.isExpired()) {
            // Long.parseLong runs before the request is built, so a bad categoryText throws here,
            // on the calling thread, and no request is sent.
            request = api.getProductosForThematicsApi(Long.parseLong(categoryText));
            callback = new Callback<List<CatalogueProduct>>() {
                @Override
                public void onResponse(Call<List<CatalogueProduct>> call, Response<List<CatalogueProduct>> response) {
                    if(response.isSuccessful()) {
                        // The list is replaced by the response body. The adapter reads the field,
                        // so it shows the new rows.
                        products = response.body();
                        productsView.setVisibility(View.VISIBLE);
                        // notifyDataSetChanged is used rather than item notifications, because the
                        // whole list object was swapped.
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        // On failure the previous products list stays in the field but the grid is
                        // hidden behind the error layout.
                        errorLayout.setVisibility(View.VISIBLE);
                        productsView.setVisibility(View.GONE);
                    }
                    // The progress bar is hidden whether the response succeeded or not.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Call<List<CatalogueProduct>> call, Throwable t) {
                    errorLayout.setVisibility(View.VISIBLE);
                    productsView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            };
        } else {
            // The session has expired: get a new token first, then load again
            request = ApiClientHolder.getClient(context).create(ApiInterface.class)
                    .postToken(new TokenRequest(2L, session.getAccessToken(), session.getRefreshToken()));
            callback = new Callback<TokenResponse>() {
                @Override
                public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                    // Hidden first; the loadProducts call below shows it again on success.
                    progressBar.setVisibility(View.GONE);
                    if(response.isSuccessful()) {
                        TokenResponse tokenResponse = response.body();
                        // Expiry is now plus expiresIn seconds × 1000 ms; "3600" gives now +
                        // 3,600,000.
                        session = new Session(tokenResponse.getAccessToken(),
                                new Date().getTime() + Long.parseLong(tokenResponse.getExpiresIn()) * 1000, tokenResponse.getRefreshToken());
                        // The new session is saved to the store, so later reads of the stored
                        // token get the refreshed one.
                        store.saveToken(session);
                        // The image loader is rebuilt before the reload, so images also go through
                        // a fresh client.
                        loadImageLoader();
                        // The next call checks expiry on the new session, which now decides the
                        // branch.
                        loadProducts();
                    }
                    else {
                        // The progress bar was already hidden above, so only the error layout
                        // shows.
                        errorLayout.setVisibility(View.VISIBLE);
                        productsView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<TokenResponse> call, Throwable t) {
                    errorLayout.setVisibility(View.VISIBLE);
                    productsView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            };
        }
        // Retrofit on Android delivers these callbacks on the main thread, so they can change
        // views directly.
        request.enqueue(callback);
    }

    /**
     * Reads the outer products and imageLoader fields on every call, so swapping those fields is
     * enough to show new data.
     */
    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductHolder> {
        @Override
        public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutUtils.inflate(parent, R.layout.item_producto, parent, false);
            return new ProductHolder(view);
        }

        @Override
        public void onBindViewHolder(ProductHolder holder, int position) {
            holder.nameView.setText(products.get(position).getName());
            // Shows the placeholder while downloading and the error drawable if loading fails. No
            // callback is used.
            RequestCreator request = imageLoader.load(products.get(position).getImageUrl());
            request.placeholder(R.drawable.descargando);
            request.error(R.drawable.errorimg);
            request.into(holder.imageView, null);
        }

        @Override
        public int getItemCount() {
            // The size of whatever list products points to at the moment: 0 before the first
            // response, then the length of the response body.
            return products.size();
        }

        public class ProductHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView nameView;
            public ImageView imageView;

            public ProductHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.nombre);
                imageView = itemView.findViewById(R.id.imagen);
                // The holder handles taps on the whole row item.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION means the holder is no longer bound to a row, so the tap is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    Intent intent = new Intent(context, ProductoActivity.class);
                    // The product id is passed under the "id" extra.
                    intent.putExtra("id", products.get(position).getId());
                    startActivity(intent);
                    // Zero resources turn off the transition animation. This works because it is
                    // called right after startActivity.
                    CategoryProductsFragment.this.getActivity().overridePendingTransition(0, 0);
                }
            }
        }
    }
}
