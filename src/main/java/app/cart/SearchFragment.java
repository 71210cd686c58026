/*
 * Shows catalogue products that match a search term from the fragment's arguments, laid out in a
 * grid. onCreateView wires the views, loads the stored session and builds an image loader, then
 * either shows a too-short message or calls loadProducts. loadProducts sends the search while the
 * stored token is valid; otherwise it requests a new token, saves it, rebuilds the HTTP client and
 * image loader, and calls itself again. Results replace the shared products list, which the inner
 * adapter reads on every count and bind, so each replacement is followed by notifyDataSetChanged.
 * A scroll listener toggles a scroll-to-top button that belongs to the activity.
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

import androidx.annotation.NonNull;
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

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.ProductoActivity;
import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

import java.io.IOException;
import java.io.InputStream;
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

@SuppressWarnings("rawtypes")
public class SearchFragment extends Fragment {

    /**
     * Backing list for ProductAdapter. Each result replaces the reference rather than editing the
     * list, and every path sets it to a list, never to null.
     */
    public List<CatalogueProduct> products;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public RelativeLayout errorLayout;
    public RelativeLayout searchTextLayout;
    public TextView searchLabel;
    public TextView resultText;

    public Context context;
    public ProductAdapter adapter;
    public Picasso imageLoader;

    public ApiInterface api;
    public Session token;
    public LibreriaDbHelper dbHelper;

    public OkHttpClient.Builder clientBuilder = null;
    public String search;

    public ImageView topButton;
    /**
     * Mirrors the top button's visibility, so the scroll listener changes it only when the
     * threshold is crossed and not on every scroll event.
     */
    public boolean topVisible;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Init variables
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        // The term comes from the "buscar" argument, so the fragment needs an arguments bundle. A
        // missing key gives an empty string, which the length check below treats as too short.
        search = getArguments().getString("buscar", "");

        context = getContext();
        // This client serves the search request; the token branch of loadProducts builds its own
        // client for the token request.
        api = ApiClient.getClient(context).create(ApiInterface.class);
        dbHelper = LibreriaDbHelper.getInstance(context);
        // Read once here; after a refresh, loadProducts replaces it, so later expiry checks use
        // the renewed session.
        token = dbHelper.getToken();
        initHttpClient();
        searchTextLayout = (RelativeLayout) rootView.findViewById(R.id.search_text_rl);
        searchLabel = (TextView) rootView.findViewById(R.id.search);
        resultText = (TextView) rootView.findViewById(R.id.text_res);

        ((MainActivity) context).clearCategorySelection();

        // RecyclerView
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.productos_rv);
        products = new LinkedList<>();
        this.adapter = new ProductAdapter();
        // The column count comes from a resource integer, so it can differ by device
        // configuration.
        int columns = context.getResources().getInteger(R.integer.columnas);
        GridLayoutManager linearLayoutManager = new GridLayoutManager(context, columns);
        recyclerView.setLayoutManager(linearLayoutManager);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        recyclerView.setAdapter(adapter);

        // TOP
        NestedScrollView scroll = (NestedScrollView) rootView.findViewById(R.id.scroll);
        // The top button is part of the activity layout, not this fragment's view, so it is found
        // through getActivity() and is hidden again each time this view is created.
        topButton = (ImageView) getActivity().findViewById(R.id.top);
        topButton.setOnClickListener(new ScrollToTopOnClickListener(scroll));
        topButton.setVisibility(View.INVISIBLE);
        topVisible = false;
        scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
                                       int oldScrollX, int oldScrollY) {
                // Uses a 4000-pixel threshold. Scrolling from 3900 to 4100 shows the button once,
                // and returning to 4000 or below hides it. Moves that stay on one side do nothing
                // because of topVisible.
                if (scrollY > 4000 && !topVisible) {
                    topButton.setVisibility(View.VISIBLE);
                    topVisible = true;
                } else if (scrollY <= 4000 && topVisible) {
                    topButton.setVisibility(View.INVISIBLE);
                    topVisible = false;
                }
            }
        });
        // Error
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.error_rl);
        errorLayout.setVisibility(View.GONE);
        Button refresh = (Button) rootView.findViewById(R.id.reintentar);
        // The retry listener receives the fragment itself so that it can act on this fragment's
        // state.
        refresh.setOnClickListener(new RefreshTokenClickListener(this));
        // Loading
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        this.progressBar.setVisibility(View.GONE);

        searchTextLayout.setVisibility(View.VISIBLE);
        searchLabel.setText(search);

        // Terms of three characters or fewer are never sent: "abc" shows the message, while "abcd"
        // starts loadProducts. On the short path the list is reset to empty and the adapter is
        // notified.
        if (search.length() < 4) {
            resultText.setVisibility(View.VISIBLE);
            resultText.setText("El criterio de búsqueda debe tener más de 3 caracteres.");
            products = new LinkedList<>();
            adapter.notifyDataSetChanged();
        } else {
            resultText.setVisibility(View.GONE);
            loadProducts();
        }

        return rootView;
    }

    public final void initHttpClient() {
        // HttpClient
        clientBuilder = new OkHttpClient.Builder();
        // The builder carries the token interceptor into every client built from it below,
        // including the one handed to Picasso.
        clientBuilder.addInterceptor(new TokenInterceptor(context)).build();

        // Picasso
        SSLContext sslContext;
        try {
            // The certificate authority is read from a raw resource and turned into an SSLContext.
            // Any of the listed failures is logged and leaves sslContext null.
            InputStream fileInputStream = context.getResources().openRawResource(R.raw.autoridadcertificadoraxetid);
            sslContext = SslUtils.createSslContext(fileInputStream);
        } catch (CertificateException | IOException | KeyStoreException | KeyManagementException
                | NoSuchAlgorithmException e) {
            e.printStackTrace();
            sslContext = null;
        }

        // When there is no SSLContext, the builder keeps OkHttp's default socket factory, and
        // image downloads still run with platform trust.
        if (sslContext != null) {
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(),
                    SslUtils.getTrustManager());
        }
        Picasso.Builder builder = new Picasso.Builder(context);
        // Picasso downloads through an OkHttp client built from this builder. Image requests
        // therefore pass through the token interceptor and, when it was set, the custom TLS setup.
        OkHttp3Downloader downloader = new OkHttp3Downloader(clientBuilder.build());
        builder.downloader(downloader);
        // The replaced loader is shut down, so that its threads and memory cache do not pile up.
        if (imageLoader != null)
            imageLoader.shutdown();
        imageLoader = builder.build();
    }

    /**
     * Shows the spinner and hides the grid before the async call. Every callback path hides the
     * spinner again; a successful token refresh then starts a new loadProducts call, which shows
     * it once more.
     */
    public final void loadProducts() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        Call call;
        Callback callback;
        // Chooses between the search request and a token request. Both paths end at the single
        // enqueue at the bottom, which is why call and callback are raw-typed.
        if (!token.isExpired()) {
            call = api.searchProducts(search);
            callback = new Callback<List<CatalogueProduct>>() {
                @Override
                public void onResponse(@NonNull Call<List<CatalogueProduct>> call,
                                       @NonNull Response<List<CatalogueProduct>> response) {
                    if (response.isSuccessful()) {
                        // Set Products
                        products = response.body();
                        // A successful reply with no body counts as zero results instead of
                        // leaving the field null, since the adapter calls size() on it.
                        if (products == null)
                            products = new LinkedList<>();
                        if (products.size() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        } else {
                            // The adapter is notified even on zero results, so rows from an
                            // earlier list are dropped.
                            recyclerView.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                            resultText.setVisibility(View.VISIBLE);
                            resultText.setText("No se encontraron resultados para su búsqueda.");
                        }
                    } else {
                        // A non-2xx reply shows the error layout, whose retry button can start
                        // over.
                        errorLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(@NonNull Call<List<CatalogueProduct>> call, @NonNull Throwable t) {
                    errorLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            };
        } else {
            ApiInterface api;
            api = ApiClientHolder.getClient(context).create(ApiInterface.class);
            // The token request goes through the client from ApiClientHolder and uses the client
            // secret and grant type stored on the current session.
            call = api.postToken(new TokenRequest(2L, token.getClientSecret(), token.getGrantType()));
            callback = new Callback<TokenResponse>() {
                @Override
                public void onResponse(@NonNull Call<TokenResponse> call,
                                       @NonNull Response<TokenResponse> response) {
                    progressBar.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        TokenResponse req = response.body();
                        // expires_in arrives as a string of seconds and becomes an absolute expiry
                        // in epoch milliseconds. For example, "3600" received at time T gives T +
                        // 3,600,000. A non-numeric value makes parseLong throw.
                        token = new Session(req.getAccessToken(),
                                new Date().getTime() +
                                        Long.parseLong(req.getExpiresIn()) * 1000L, req.getTokenType());
                        // The session is stored before the retry. initHttpClient then builds a
                        // fresh client and image loader, and loadProducts runs again with the
                        // renewed token.
                        dbHelper.saveToken(token);
                        initHttpClient();
                        loadProducts();
                    } else {
                        errorLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<TokenResponse> call, @NonNull Throwable t) {
                    errorLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            };
        }
        call.enqueue(callback);
    }

    /**
     * Reads the fragment's products field directly instead of keeping its own copy, so it shows
     * whatever list that field currently references.
     */
    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

        @Override
        public int getItemCount() {
            return products.size();
        }

        @NonNull
        @Override
        public ProductAdapter.ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_producto, parent, false);
            return new ProductAdapter.ProductViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ProductAdapter.ProductViewHolder holder, int position) {
            holder.nameView.setText(products.get(position).getName());
            // Each bind starts a Picasso request with a downloading placeholder and an error
            // image. Picasso cancels an earlier request for the same ImageView when the holder is
            // reused.
            RequestCreator request = imageLoader.load(products.get(position).getImageUrl());
            request.placeholder(R.drawable.descargando);
            request.error(R.drawable.errorimg);
            request.into(holder.imageView, null);
        }

        public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView imageView;
            public TextView nameView;

            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION while the item is being removed or the
                // data change has not yet been laid out. Clicks in that window are ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    Intent intent = new Intent(context, ProductoActivity.class);
                    intent.putExtra("id", products.get(position).getId());
                    startActivity(intent);
                    // Zero enter and exit animations make the product screen appear without a
                    // transition.
                    getActivity().overridePendingTransition(0, 0);
                }
            }

            public ProductViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.nombre);
                imageView = (ImageView) itemView.findViewById(R.id.imagen);
                itemView.setOnClickListener(this);
            }
        }
    }
}
