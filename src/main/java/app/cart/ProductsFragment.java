/*
 * Shows a catalogue screen: a spinner of typologies fetched from the API and a grid of products
 * for the selected typology, with product images loaded through Picasso. onCreateView reads the
 * stored session, builds the image loader through initClients, sets the host activity's account
 * entries and toolbar views, wires its own views and then calls loadTypologies. loadTypologies and
 * loadProducts each check the session first. When it has expired, they post a refresh request,
 * save the new session, rebuild the image loader and call themselves again. Both adapters read the
 * fragment's typologies and products fields on every call, so new data reaches the screen by
 * replacing a field and notifying its adapter.
 */
package app.cart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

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

import app.data.local.LibreriaDbHelper;
import app.net.SslUtils;
import app.network.ApiClient;
import app.network.ApiClientHolder;
import app.network.TokenInterceptor;
import app.network.model.CatalogueProduct;
import app.network.model.Session;
import app.network.model.TokenRequest;
import app.network.model.TokenResponse;
import app.network.model.TypologiesResponse;
import app.network.model.Typology;

import common.view.LayoutUtils;

/**
 * State lives in public fields shared by the load methods, the inner adapters, the network
 * callbacks and the listener objects built with this fragment.
 */
public class ProductsFragment extends Fragment {

    public ApiInterface apiService;
    public Context context;

    public List<Typology> typologies;
    public TypologyAdapter typologyAdapter;
    public Spinner typologySpinner;

    /**
     * Stays null until initClients runs, and initClients replaces it with a fresh builder each
     * time.
     */
    public OkHttpClient.Builder httpClientBuilder = null;

    public List<CatalogueProduct> products;
    public RecyclerView productsRecycler;
    public ProductsAdapter productsAdapter;

    public Session session;
    public LibreriaDbHelper sessionManager;

    public RelativeLayout typologyLayout, errorLayout;
    public ProgressBar progressBar;
    public ImageView scrollTopButton;
    /**
     * Tracks whether scrollTopButton is showing; it starts false, matching the INVISIBLE state set
     * in onCreateView.
     */
    public boolean scrollTopShown;

    /**
     * Picasso instance whose downloader uses the client built in initClients; it is replaced each
     * time initClients runs, including after a token refresh.
     */
    public Picasso imageLoader;

    public View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, but onCreateView still runs
        // again and rebuilds the lists, adapters and views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context must be set here, before initClients, the adapters and the lookups below use it.
        rootView = inflater.inflate(R.layout.fragment_main,container,false); context = getContext();

        // API calls go through the shared ApiClient; the client that initClients builds is used in
        // this class only for image downloads.
        apiService = ApiClient.getClient(context).create(ApiInterface.class);
        sessionManager = LibreriaDbHelper.getInstance(context);
        // The session is read once here, and the refresh callbacks in the load methods replace it
        // afterwards.
        session = sessionManager.getToken();
        initClients();

        // These views belong to the host activity's layout, not to rootView, so they are looked up
        // through getActivity.
        TextView registerText = getActivity().findViewById(R.id.registrarse);
        TextView loginText = getActivity().findViewById(R.id.login);
        TextView profileText = getActivity().findViewById(R.id.descargas);
        TextView logoutText = getActivity().findViewById(R.id.logout);
        // With a logged-in user: hide register, relabel login as the profile entry, and show
        // downloads and logout. Without one, the reverse.
        if (sessionManager.getLoggedUser()!=null) {
            registerText.setVisibility(View.GONE);
            loginText.setText("Perfil de usuario");
            profileText.setVisibility(View.VISIBLE);
            logoutText.setVisibility(View.VISIBLE);
        } else {
            registerText.setVisibility(View.VISIBLE);
            loginText.setText(context.getString(R.string.login));
            profileText.setVisibility(View.GONE);
            logoutText.setVisibility(View.GONE);
        }

        ((MainActivity)context).clearCategorySelection();

        ((TextView)getActivity().findViewById(R.id.cant_prod)).setText(Integer.toString(sessionManager.countPurchases()));
        ((TabLayout)getActivity().findViewById(R.id.tabs_fake)).setVisibility(View.VISIBLE);
        ((SearchView) ((MainActivity)context).findViewById(R.id.search)).setVisibility(View.VISIBLE);

        typologySpinner = rootView.findViewById(R.id.tipologias_spin);
        typologies = new LinkedList<>();
        typologyAdapter = new TypologyAdapter();
        typologySpinner.setAdapter(typologyAdapter);
        // The listener receives this fragment so it can reach the fields above.
        typologySpinner.setOnItemSelectedListener(new SpinnerItemListener(this));

        productsRecycler = rootView.findViewById(R.id.productos_rv);
        products = new LinkedList<>();
        productsAdapter = new ProductsAdapter();
        // The column count comes from the columnas integer resource, so resource qualifiers can
        // give different grids per configuration.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, context.getResources().getInteger(R.integer.columnas));
        productsRecycler.setLayoutManager(gridLayoutManager);
        productsRecycler.setItemAnimator(new DefaultItemAnimator());
        productsRecycler.setAdapter(productsAdapter);

        progressBar = rootView.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        typologyLayout = rootView.findViewById(R.id.spin);
        typologyLayout.setVisibility(View.GONE);

        NestedScrollView nestedScrollView = rootView.findViewById(R.id.scroll);
        // The scroll-to-top button sits in the activity layout and is given this fragment's nested
        // scroll view to act on.
        scrollTopButton = getActivity().findViewById(R.id.top);
        scrollTopButton.setOnClickListener(new ScrollToTopListener(nestedScrollView));
        scrollTopButton.setVisibility(View.INVISIBLE);
        scrollTopShown = false;
        nestedScrollView.setOnScrollChangeListener(new ScrollListener(this));

        errorLayout = rootView.findViewById(R.id.error_rl);
        errorLayout.setVisibility(View.GONE);

        Button retryButton = rootView.findViewById(R.id.reintentar);
        retryButton.setOnClickListener(new HomeRetryClickListener(this));

        // Only typologies are requested here; loadProducts is the method that fetches the product
        // list.
        loadTypologies();

        return rootView;
    }

    /**
     * Builds an OkHttp client with TokenInterceptor and, when the bundled certificate loads, a
     * custom SSL socket factory, then makes a new Picasso image loader on top of that client.
     */
    public final void initClients(){
        httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addInterceptor( new TokenInterceptor(context) ).build();
        SSLContext sslContext=null;
        try {
            // The certificate comes from a raw resource; if any listed exception occurs, the stack
            // trace is printed and sslContext stays null.
            sslContext = SslUtils.createSslContext(context.getResources().openRawResource(R.raw.autoridadcertificadoraxetid));
        } catch (CertificateException | IOException | KeyStoreException | KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // With a null sslContext the builder keeps OkHttp's default socket factory and trust
        // settings.
        if (sslContext!=null)
            httpClientBuilder.sslSocketFactory(sslContext.getSocketFactory(), SslUtils.getTrustManager());

        // The image loader downloads through the same HTTP client
        Picasso.Builder builder = new Picasso.Builder(context);
        // build() takes a snapshot of the builder, so the downloader gets the interceptor and SSL
        // settings configured above.
        builder.downloader(new OkHttp3Downloader(httpClientBuilder.build()));
        // The replaced loader is shut down, so that its threads and memory cache do not pile up.
        if (imageLoader != null)
            imageLoader.shutdown();
        imageLoader = builder.build();
    }

    public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ProductViewHolder> {

        @Override
        public @NonNull ProductViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // The item is inflated without being attached, because RecyclerView attaches the
            // holder's view itself.
            return new ProductViewHolder(LayoutUtils.inflate(viewGroup, R.layout.item_producto,viewGroup,false));
        }

        @Override
        public void onBindViewHolder(@NonNull ProductViewHolder productViewHolder, int i) {
            // Reads the outer products field each time, so after it is reassigned from a response,
            // binding uses the new list.
            productViewHolder.nameText.setText(products.get(i).getName());
            RequestCreator request = imageLoader.load(products.get(i).getImageUrl());
            request.placeholder(R.drawable.descargando);
            request.error(R.drawable.errorimg);
            // Shows the descargando drawable while downloading and errorimg if loading fails; the
            // null callback means no completion notice.
            request.into(productViewHolder.imageView,null);
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            public TextView nameText;
            public ImageView imageView;

            public ProductViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.nombre);
                imageView = itemView.findViewById(R.id.imagen);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition returns NO_POSITION (-1) when the holder no longer maps to an
                // item, for example during a pending data change; the guard keeps products.get(-1)
                // from being called.
                int position = getAdapterPosition();
                if (position!= RecyclerView.NO_POSITION) {
                    Intent intent = new Intent(context, ProductoActivity.class);
                    // ProductoActivity receives the product's id under the key "id".
                    intent.putExtra("id", products.get(position).getId());
                    startActivity(intent);
                    // Passing 0 for both enter and exit animations switches the transition
                    // animation off.
                    ProductsFragment.this.getActivity().overridePendingTransition(0,0);
                }
            }
        }
    }

    public class TypologyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return typologies.size();
        }

        @Override
        public Object getItem(int i) {
            return typologies.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The typology id is a string parsed to a long: "7" gives 7, and a non-numeric id
            // throws NumberFormatException.
            return Long.parseLong(typologies.get(i).getId());
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled view when the spinner passes one, and inflates only when it is
            // null.
            if (view == null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent means the root layout params in item_spinner are
                // not applied.
                view = inflater.inflate(R.layout.item_spinner, null);
            }
            ((TextView)view.findViewById(R.id.spin)).setText(typologies.get(i).getName());
            return view;
        }
    }

    public final void loadTypologies(){
        // Each callback below hides the progress bar again; a successful refresh shows it once
        // more through the recursive call.
        progressBar.setVisibility(View.VISIBLE);
        if (!session.isExpired()){
            apiService.getTypologies().enqueue( new retrofit2.Callback<TypologiesResponse>() {
                @Override
                public void onResponse(Call<TypologiesResponse> call, Response<TypologiesResponse> response) {
                    progressBar.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        // Replaces the whole list field; the adapter reads it on each call, so
                        // notifyDataSetChanged is enough to show the new items.
                        typologies = response.body().getTypologies();
                        typologyAdapter.notifyDataSetChanged();
                        // Selects the first typology with no animation.
                        typologySpinner.setSelection(0,false);
                        typologyLayout.setVisibility(View.VISIBLE);
                        typologySpinner.setSelected(true);
                    } else {
                        // A non-success HTTP status is shown the same way as a network failure:
                        // error panel visible, and list and spinner hidden.
                        errorLayout.setVisibility(View.VISIBLE);
                        productsRecycler.setVisibility(View.GONE);
                        typologyLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<TypologiesResponse> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    productsRecycler.setVisibility(View.GONE);
                    typologyLayout.setVisibility(View.GONE);
                }
        });
        } else {
            // Token expired: refresh it, then load again
            Call<TokenResponse> call2 = ApiClientHolder.getClient(context).create(ApiInterface.class).postToken( new TokenRequest(2L, session.getToken(),session.getRefreshToken()) );
            // The refresh request goes through ApiClientHolder's client, not apiService, and
            // carries the current access and refresh tokens.
            call2.enqueue(new Callback<TokenResponse>() {
                @Override
                public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                    progressBar.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        TokenResponse tokenResponse = response.body();
                        // The second argument is the current time in milliseconds plus expiresIn
                        // seconds times 1000; for example, expiresIn "3600" adds 3,600,000 ms to
                        // now.
                        session = new Session(tokenResponse.getAccessToken(),  new Date().getTime()+Long.parseLong(tokenResponse.getExpiresIn())*1000,tokenResponse.getRefreshToken());
                        // The new session is saved before retrying, so later getToken reads return
                        // it.
                        sessionManager.saveToken(session);
                        // Rebuilds the image loader's client after the refresh; apiService itself
                        // is left as it is.
                        initClients();
                        // Retries with the replaced session, so the isExpired check runs again
                        // against the new one.
                        loadTypologies();
                    } else {
                        errorLayout.setVisibility(View.VISIBLE);
                        productsRecycler.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<TokenResponse> call, Throwable t) {
                    errorLayout.setVisibility(View.VISIBLE);
                    productsRecycler.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    public final void loadProducts() {
        progressBar.setVisibility(View.VISIBLE);
        // The grid stays hidden until a response arrives, so stale products are not shown during
        // the load.
        productsRecycler.setVisibility(View.GONE);
        // The typology id is taken from the spinner position plus one: position 0 requests
        // typology 1 and position 2 requests typology 3. With nothing selected, the position is -1
        // and the id is 0.
        long idTypology = typologySpinner.getSelectedItemPosition()+1;
        if (!session.isExpired()){
            apiService.getProductsForTypologyApi(idTypology).enqueue(new retrofit2.Callback<List<CatalogueProduct>>() {
                @Override
                public void onResponse(Call<List<CatalogueProduct>> call, Response<List<CatalogueProduct>> response) {
                    if (response.isSuccessful()) {
                        // The adapter then reads this new list through the products field.
                        products = response.body();
                        productsRecycler.setVisibility(View.VISIBLE);
                        productsAdapter.notifyDataSetChanged();
                    } else {
                        errorLayout.setVisibility(View.VISIBLE);
                        productsRecycler.setVisibility(View.GONE);
                    }
                    // The progress bar is hidden on both the success and the error path.
                    progressBar.setVisibility(View.GONE);
                }
                @Override
                public void onFailure(Call<List<CatalogueProduct>> call, Throwable t) {
                    errorLayout.setVisibility(View.VISIBLE);
                    productsRecycler.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            // Token expired: refresh it, then load again
            Call<TokenResponse> call2 = ApiClientHolder.getClient(context).create(ApiInterface.class).postToken( new TokenRequest(2L, session.getToken(),session.getRefreshToken()) );
            // Same refresh flow as in loadTypologies, except that success ends by calling
            // loadProducts again.
            call2.enqueue(new Callback<TokenResponse>() {
                @Override
                public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                    progressBar.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        TokenResponse tokenResponse = response.body();
                        // Same expiry calculation as in loadTypologies: now in milliseconds plus
                        // expiresIn times 1000.
                        session = new Session(tokenResponse.getAccessToken(),  new Date().getTime()+Long.parseLong(tokenResponse.getExpiresIn())*1000,tokenResponse.getRefreshToken());
                        sessionManager.saveToken(session);
                        initClients();
                        loadProducts();
                    } else {
                        errorLayout.setVisibility(View.VISIBLE);
                        productsRecycler.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onFailure(Call<TokenResponse> call, Throwable t) {
                    errorLayout.setVisibility(View.VISIBLE);
                    productsRecycler.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }
}
