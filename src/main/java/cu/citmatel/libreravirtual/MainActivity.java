/*
 * Main store screen: a drawer with menu entries and a list of categories fetched from the API, a
 * search field, a purchase count, a banner slideshow, and a content frame whose fragment is chosen
 * by the "from" extra. onCreate wires each view to a listener object, starts loadCategories and
 * MainSlideshowTask, and shows the first fragment through showFragment, which names each back
 * stack entry after its tag. Those names drive later behaviour: onBackPressed offers the exit
 * dialog only on an "inicio" entry, and a category click on a "categoria" entry updates the
 * fragment instead of pushing a new one.
 */
package cu.citmatel.libreravirtual;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

import app.ui.AccountClickListener;
import app.ui.CartClickListener;
import app.ui.DialogCancelListener;
import app.ui.DrawerOpenListener;
import app.ui.FinishClickListener;
import app.ui.HomeClickListener;
import app.ui.InfoHomeClickListener;
import app.ui.LogoutClickListener;
import app.ui.MainSlideshowTask;
import app.ui.PurchasedClickListener;
import app.ui.RegisterClickListener;
import app.ui.SearchQueryListener;
import app.ui.TabChangeListener;
import app.cart.CartFragment;
import app.cart.ProductsFragment;
import app.cart.CategoryProductsFragment;
import app.cart.SearchFragment;
import app.data.local.LibreriaDbHelper;
import app.network.ApiClient;
import app.network.ApiClientHolder;
import app.network.model.Categoria;
import app.network.model.CategoriasResponse;
import app.network.model.Session;
import app.network.model.TokenRequest;
import app.network.model.TokenResponse;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    public static final int DEFAULT_INDEX = 0;

    public ImageView menuButton;
    public DrawerLayout drawerLayout;
    public Context context = this;
    public FragmentManager fragmentManager;

    public TextView inicioView;
    public TextView registrarseView;
    public TextView loginView;
    public TextView carroView;
    public TextView descargasView;
    public TextView logoutView;

    public RecyclerView categoriesView;
    public CategoryAdapter categoryAdapter;
    /**
     * The adapter reads this field on every call, so loadCategories can replace the whole list and
     * then notify the adapter.
     */
    public List<Categoria> categories;

    /**
     * Holds the category fragment from the last category click. When a category screen is on top,
     * the next click updates that screen rather than pushing a new one.
     */
    public CategoryProductsFragment currentCategoryFragment;

    public RelativeLayout cantProductsLayout;
    public TextView productCountView;

    public ApiInterface api;
    public LibreriaDbHelper tokenStore;

    @Override
    public void onBackPressed() {
        // The soft keyboard is hidden first, whichever branch follows.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        // An open drawer is closed and the back press is consumed, so nothing is popped from the
        // back stack.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START, true);
        } else {
            FragmentManager t = getSupportFragmentManager();

            // The exit dialog appears only when the last entry's name is "inicio", the tag that
            // showFragment receives for both the home and cart screens. Otherwise, or with an
            // empty back stack, the back press goes to the default back handling.
            if (t.getBackStackEntryCount() > 0 && t.getBackStackEntryAt(t.getBackStackEntryCount() - 1).getName().equals("inicio")) {
                final Dialog popupWindow = new Dialog(context);
                popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popupWindow.setContentView(R.layout.dialog_salir);
                Objects.requireNonNull(popupWindow.getWindow()).getAttributes().windowAnimations = R.style.animation;
                // A transparent window background keeps the platform's default dialog frame from
                // being drawn behind the dialog_salir layout.
                popupWindow.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.show();
                TextView tittle = popupWindow.findViewById(R.id.tittle);
                TextView content = popupWindow.findViewById(R.id.content);

                Button yes = popupWindow.findViewById(R.id.ok);
                // The yes button goes to FinishClickListener, which gets this activity; the no
                // button goes to DialogCancelListener, which gets the dialog.
                yes.setOnClickListener(new FinishClickListener(this));

                Button no = popupWindow.findViewById(R.id.cancel);
                no.setOnClickListener(new DialogCancelListener(popupWindow));
            } else {
                super.onBackPressed();
            }
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Data calls use the client from ApiClient, while token renewal in loadCategories uses the
        // client from ApiClientHolder.
        api = ApiClient.getClient(context).create(ApiInterface.class);
        tokenStore = LibreriaDbHelper.getInstance(context);

        cantProductsLayout = findViewById(R.id.cant_prod_rl);
        cantProductsLayout.setOnClickListener(new InfoHomeClickListener(this));

        productCountView = findViewById(R.id.cant_prod);
        // Shows the number of stored purchases; onResume sets it again every time the activity
        // returns.
        productCountView.setText(Integer.toString(tokenStore.countPurchases()));

        SearchView searchView = findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchQueryListener(this));

        // ------------------- menu lateral --------------------------
        drawerLayout = findViewById(R.id.drawer_layout);
        menuButton = findViewById(R.id.menu);
        menuButton.setOnClickListener(new DrawerOpenListener(this));

        inicioView = findViewById(R.id.inicio);
        inicioView.setOnClickListener(new HomeClickListener(this));

        registrarseView = findViewById(R.id.registrarse);
        registrarseView.setOnClickListener(new RegisterClickListener(this));

        loginView = findViewById(R.id.login);
        loginView.setOnClickListener(new AccountClickListener(this));

        carroView = findViewById(R.id.carro);
        carroView.setOnClickListener(new CartClickListener(this));

        descargasView = findViewById(R.id.descargas);
        descargasView.setOnClickListener(new PurchasedClickListener(this));

        logoutView = findViewById(R.id.logout);
        logoutView.setVisibility(View.GONE);
        logoutView.setOnClickListener(new LogoutClickListener(this));

        // ------------------------------ end ------------------------------------

        final TabLayout tabs = findViewById(R.id.tabs_fake);
        TabLayout.OnTabSelectedListener listener = new TabChangeListener(this);
        tabs.addOnTabSelectedListener(listener);

        categoriesView = findViewById(R.id.categorias);
        categories = new LinkedList<>();
        categoryAdapter = new CategoryAdapter();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        categoriesView.setLayoutManager(layoutManager);
        categoriesView.setItemAnimator(new DefaultItemAnimator());
        categoriesView.setAdapter(categoryAdapter);

        // Starts the fetch before any fragment is shown; the list stays empty until the response
        // arrives.
        loadCategories();

        File dir = new File(this.getFilesDir(), "banners");
        File[] files = dir.listFiles();
        final ImageView header = findViewById(R.id.header);
        int[] pos = {0};
        // The same kind of one-element holders as in InfoActivity. Here the banner files are
        // passed in the order listFiles returns them, with no shuffle.
        int[] sentido = {1};
        final Handler handler = new Handler();
        handler.postDelayed(new MainSlideshowTask(this, files, pos, sentido, header, handler), 100);

        fragmentManager = getSupportFragmentManager();
        String from = getIntent().getStringExtra("from");
        Fragment fragment;
        // Home and cart both use the tag "inicio", so a back press from either offers the exit
        // dialog. A search gets the tag "buscar" and carries the query from the "buscar" extra in
        // its arguments.
        String tag = "inicio";
        if (from == null) {
            fragment = new ProductsFragment();
        } else if (from.equals("carro")) {
            fragment = new CartFragment();
        } else if (from.equals("buscar")) {
            fragment = new SearchFragment();
            Bundle bundle = new Bundle();
            bundle.putString("buscar", getIntent().getStringExtra("buscar"));
            fragment.setArguments(bundle);
            tag = "buscar";
        } else {
            // Any other "from" value returns before this method commits a fragment.
            return;
        }

        showFragment(fragment, tag);
        // ----------------------------- fragment fin -------------------------------

    }

    public void clearCategorySelection() {
        for (int i = 0; i < categories.size(); i++) {
            categories.get(i).setSelected(false);
        }
        categoryAdapter.notifyDataSetChanged();
    }

    public final void showFragment(Fragment fragment, String tag) {
        // With a tag, the fragment replaces the frame's content and is pushed onto the back stack
        // under that tag, which onBackPressed and category clicks read. Without a tag, it replaces
        // the content with no back stack entry, so a back press does not return to the previous
        // fragment.
        if (tag != null) {
            // requireNonNull fails at once if this runs before onCreate has set fragmentManager.
            Objects.requireNonNull(fragmentManager);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment, tag);
            // add the transaction to the back stack under the given tag
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
        } else {
            Objects.requireNonNull(fragmentManager);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment, null);
            fragmentTransaction.commit();
        }
    }

    public class CategoryAdapter extends RecyclerView.Adapter {

        public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // NO_POSITION is ignored, so categories is never indexed with it.
                if (position != RecyclerView.NO_POSITION) {
                    // The top back stack entry decides the branch. This expects at least one
                    // entry, which the first fragment shown by onCreate provides.
                    String top = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();


                    currentCategoryFragment = CategoryProductsFragment.newInstance(
                            categories.get(position).getId(), categories.get(position).getName()
                    );

                    // With a category screen on top, no transaction is made. The fragment from
                    // newInstance gets the new id and name, its title view is changed and its
                    // products are reloaded.
                    if (top.equals("categoria")) {
                        CategoryProductsFragment fragment = currentCategoryFragment;
                        String id = categories.get(position).getId();
                        String name = categories.get(position).getName();
                        fragment.categoryText = id;
                        fragment.categoryName = name;
                        fragment.titleView.setText(name);
                        fragment.loadProducts();
                    } else {
                        // Otherwise the static instance field is cleared before newInstance is
                        // called again. The result is pushed under "categoria", so a back press
                        // returns to the screen below it.
                        CategoryProductsFragment.instance = null;
                        currentCategoryFragment = CategoryProductsFragment.newInstance(
                                categories.get(position).getId(), categories.get(position).getName()
                        );

                        showFragment(currentCategoryFragment, "categoria");
                    }

                    // Every flag is cleared before the clicked one is set, so only one category is
                    // highlighted.
                    clearCategorySelection();
                    categories.get(position).setSelected(true);

                    drawerLayout.closeDrawer(Gravity.START, true);
                }
            }

            public TextView titleView;
            public RelativeLayout backgroundLayout;

            public CategoryViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.item);
                backgroundLayout = view.findViewById(R.id.bg);
                view.setOnClickListener(this);
            }
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_categoria, parent, false);
            return new CategoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            categoryViewHolder.titleView.setText(categories.get(position).getName());
            // The selected category gets azul_dark_other and every other row gets
            // colorPrimaryDark, which also resets recycled rows.
            if (categories.get(position).isSelected())
                categoryViewHolder.backgroundLayout.setBackgroundResource(R.color.azul_dark_other);
            else
                categoryViewHolder.backgroundLayout.setBackgroundResource(R.color.colorPrimaryDark);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the purchase count each time the activity comes back to the foreground, not
        // only at creation.
        productCountView.setText(Integer.toString(tokenStore.countPurchases()));
    }

    /**
     * A fetch that failed or never returned leaves categories empty, so calling this retries the
     * fetch. A list that has loaded is left alone.
     */
    public final void loadCategoriesIfEmpty() {
        if (categories.size() == 0) {
            loadCategories();
        }
    }

    public void loadCategories() {
        Session session = tokenStore.getToken();

        // With a session that need not be renewed the categories are fetched directly. Otherwise a
        // new token is fetched and saved first, then this method runs again and re-reads the session.
        if (!session.isExpired()) {
            Call<CategoriasResponse> callCategorias = api.getTematicasApi();

            callCategorias.enqueue(new retrofit2.Callback<CategoriasResponse>() {
                public void onResponse(retrofit2.Call<CategoriasResponse> call,
                                       Response<CategoriasResponse> response) {
                    if (response.isSuccessful()) {
                        CategoriasResponse tResp = response.body();
                        // The response's list replaces the field rather than being copied into it.
                        categories = tResp.getCategorias();

                        categoryAdapter.notifyDataSetChanged();
                    }
                }

                // A failed fetch is ignored: the list keeps its previous contents, and
                // loadCategoriesIfEmpty can retry later.
                @Override
                public void onFailure(Call<CategoriasResponse> call, Throwable t) {

                }
            });
        } else {
            // This local api hides the field of the same name and uses the ApiClientHolder client
            // for the token request.
            ApiInterface api = ApiClientHolder.getClient(MainActivity.this)
                    .create(ApiInterface.class);
            TokenRequest tokenRequest = new TokenRequest(2, session.getUsername(),
                    session.getPassword());
            Call<TokenResponse> callTokenResponse = api.postToken(tokenRequest);

            callTokenResponse.enqueue(new retrofit2.Callback<TokenResponse>() {
                public void onResponse(Call<TokenResponse> call,
                                       Response<TokenResponse> response) {
                    if (response.isSuccessful()) {
                        TokenResponse responseToken = response.body();
                        String tokenResp = responseToken.getAccessToken();
                        long ahora = new Date().getTime();
                        // Seconds are converted to an absolute expiry time in milliseconds. For
                        // example, now = 1,000,000 ms plus "60" gives 1,060,000.
                        long expiraEn = ahora + Long.parseLong(responseToken.getExpiresIn()) * 1000;
                        String tipo = responseToken.getTokenType();

                        Session newSession = new Session(tokenResp, expiraEn, tipo);
                        tokenStore.saveToken(newSession);

                        // Runs again with the session just saved. An unsuccessful response or a
                        // failed call on this path ends the attempt, with no retry.
                        loadCategories();
                    }
                }

                @Override
                public void onFailure(Call<TokenResponse> call, Throwable t) {
                }
            });
        }
    }


}
