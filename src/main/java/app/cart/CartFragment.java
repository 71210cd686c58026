/*
 * Builds the cart screen: it adjusts the host activity's account entries to the login state, loads
 * the logged-in user's recipients and cart rows from the local SQLCipher database, and lists the
 * rows with prices in the currency chosen in a spinner. The fields set in onCreateView are shared
 * state: CartItemAdapter, buildOrderItems and the order callbacks all read cartItems, and the
 * display and the order both read the spinner position from moneda. The callbacks swap cartItems
 * for an empty list after an order succeeds. onCreateView must therefore run before any adapter or
 * buildOrderItems is used, since every one of those fields is null until then.
 */
package app.cart;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.local.CartItem;
import app.data.local.LibreriaDbHelper;
import app.network.ApiClient;
import app.network.model.OrderItem;
import app.network.model.Recipient;
import app.network.model.User;

import lib.ui.UiUtils;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class CartFragment extends Fragment {
    public Context context;
    public boolean scrollTopShown;
    public LibreriaDbHelper db;
    public TextView cant_prod;
    public RecyclerView compras_rv;
    public CartItemAdapter cartItemAdapter;
    /**
     * Holds the dat_compra rows whose correo column matches the logged-in user's email, or an
     * empty list when nobody is logged in. The order callbacks replace this list instead of
     * clearing it, so they call notifyDataSetChanged afterwards.
     */
    public List<CartItem> cartItems;

    /**
     * Position 0 shows and orders priceUsd with the label USD; any other position uses priceCup
     * with the label EURO.
     */
    public Spinner moneda;
    public Button enviar;
    public CustomSwipeAdapter customSwipeAdapter;
    /**
     * The array order must match the spinner positions that buildOrderItems and onBindViewHolder
     * compare against 0.
     */
    public String[] monedas;

    /**
     * Either the logged-in user's recipients or an empty list, never null after onCreateView;
     * CustomAdapter reads it directly.
     */
    public List<Recipient> listdestinos;
    public CustomAdapter customAdapter;
    /**
     * Both order callbacks dismiss it on every response and on failure; setCancelable(false) means
     * only those dismiss calls close it.
     */
    public Dialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_carro, container, false);

        // Stored for the adapters and dialogs, which run after this method; it is null until
        // onCreateView runs.
        context = getContext();
        ApiInterface apiInterface = ApiClient.getClient(context).create(ApiInterface.class);

        db = LibreriaDbHelper.getInstance(context);
        db.getToken();

        loadingDialog = new Dialog(getContext());
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.dialog_load);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setCancelable(false);

        // These views are looked up in the host activity, not in this fragment's layout, so the
        // fragment changes activity-wide menu entries and the activity must contain every one of
        // them.
        TextView registrarse = (TextView) getActivity().findViewById(R.id.registrarse);
        TextView login = (TextView) getActivity().findViewById(R.id.login);
        TextView logout = (TextView) getActivity().findViewById(R.id.logout);
        TextView descargas = (TextView) getActivity().findViewById(R.id.descargas);

        User user = db.getLoggedUser();
        List<Recipient> destinatarios;

        if (user != null) {
            registrarse.setVisibility(View.GONE);
            login.setText("Perfil de usuario");
            descargas.setVisibility(View.VISIBLE);
            logout.setVisibility(View.VISIBLE);

            destinatarios = db.getDestinations(user.getId());
        } else {
            registrarse.setVisibility(View.VISIBLE);
            login.setText(context.getString(R.string.login));
            descargas.setVisibility(View.GONE);
            logout.setVisibility(View.GONE);

            // An empty list rather than null keeps CustomAdapter.getCount at 0 for a logged-out
            // user.
            destinatarios = new LinkedList<>();
        }

        listdestinos = destinatarios;

        cant_prod = (TextView) getActivity().findViewById(R.id.cant_prod);
        cant_prod.setText(Integer.toString(db.countPurchases()));

        ((MainActivity) context).clearCategorySelection();
        SearchView sw = (SearchView) ((MainActivity) context).findViewById(R.id.search);
        sw.setVisibility(View.VISIBLE);

        NestedScrollView scrollView = v.findViewById(R.id.scroll);
        ImageView top = (ImageView) getActivity().findViewById(R.id.top);
        top.setOnClickListener(new ScrollToTopClickListener(scrollView));
        // The scroll-to-top button starts hidden with scrollTopShown false. The listener installed
        // below is given this fragment and the button.
        top.setVisibility(View.INVISIBLE);
        scrollTopShown = false;

        scrollView.setOnScrollChangeListener(new ScrollImageVisibilityListener(this, top));

        if (user != null) {
            // Load the user's cart items from the local database
            String email = user.getEmail();
            // The query binds the email through the ? placeholder, so the value is passed as a
            // parameter and not spliced into the SQL text.
            SQLiteDatabase database = db.getWritableDatabase("DATABASE_PASSPHRASE");
            LinkedList<CartItem> items = new LinkedList<>();
            Cursor cursor = database.rawQuery("SELECT * FROM dat_compra WHERE correo = ?", new String[]{email});
            try {
                // With no matching rows moveToFirst returns false and items stays empty.
                if (cursor.moveToFirst()) {
                    // The indexes are resolved once, before the loop; a missing column gives -1,
                    // and reading it throws, which the catch below handles.
                    int idIndex = cursor.getColumnIndex("id");
                    int originalIdIndex = cursor.getColumnIndex("id_original");
                    int productIdIndex = cursor.getColumnIndex("id_producto");
                    int typologyIdIndex = cursor.getColumnIndex("id_typologia");
                    int nameIndex = cursor.getColumnIndex("nombre_prod");
                    int priceCupIndex = cursor.getColumnIndex("price_cup");
                    int priceUsdIndex = cursor.getColumnIndex("price_usd");
                    int formatIndex = cursor.getColumnIndex("formato");
                    int formatNameIndex = cursor.getColumnIndex("nombre_formato");
                    int downloadableIndex = cursor.getColumnIndex("descargable");
                    int quantityIndex = cursor.getColumnIndex("cantidad");
                    int emailIndex = cursor.getColumnIndex("correo");
                    do {
                        CartItem item = new CartItem();
                        item.id = cursor.getInt(idIndex);
                        item.originalId = cursor.getInt(originalIdIndex);
                        item.productId = cursor.getInt(productIdIndex);
                        item.typologyId = cursor.getString(typologyIdIndex);
                        item.name = cursor.getString(nameIndex);
                        item.priceCup = cursor.getString(priceCupIndex);
                        item.priceUsd = cursor.getString(priceUsdIndex);
                        item.format = cursor.getString(formatIndex);
                        item.formatName = cursor.getString(formatNameIndex);
                        item.downloadable = cursor.getString(downloadableIndex);
                        item.quantity = cursor.getInt(quantityIndex);
                        item.email = cursor.getString(emailIndex);
                        items.add(item);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // An exception in the middle of the loop keeps the rows already added, so the cart
                // can show part of the table; the finally block still closes the cursor.
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            cartItems = items;
        } else {
            cartItems = new LinkedList<>();
            // A logged-out user gets an empty cart and a message.
            UiUtils.showMessage(context, "Debe iniciar sesión para ver los productos en el carrito.");
        }

        compras_rv = v.findViewById(R.id.compras_rv);
        cartItemAdapter = new CartItemAdapter();
        LinearLayoutManager llm = new LinearLayoutManager(context);
        compras_rv.setLayoutManager(llm);
        compras_rv.setItemAnimator(new DefaultItemAnimator());
        compras_rv.setAdapter(cartItemAdapter);

        monedas = new String[]{"USD", "EURO"};
        customSwipeAdapter = new CustomSwipeAdapter();

        moneda = (Spinner) v.findViewById(R.id.moneda);
        moneda.setAdapter(customSwipeAdapter);
        moneda.setSelection(0);
        // Changing the currency rebinds every row so onBindViewHolder recomputes the totals in the
        // new currency.
        moneda.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cartItemAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        enviar = (Button) v.findViewById(R.id.enviar);
        // user may be null here; the listener receives it as it is.
        enviar.setOnClickListener(new PlaceOrderClickListener(this, user));

        return v;
    }

    /**
     * Builds one OrderItem per cart row, in list order, using the unit price and not the row
     * total. For example, with USD selected, a row with originalId 15, priceUsd "2.5" and quantity
     * 3 becomes OrderItem("15", name, "2.5", "USD", 3). An empty cart gives an empty list.
     */
    public final ArrayList<OrderItem> buildOrderItems() {
        ArrayList<OrderItem> orderItems = new ArrayList<>();
        CartItem item;
        OrderItem orderItem;
        for (int i = 0; i < cartItems.size(); i++) {
            item = cartItems.get(i);
            // The spinner is read at call time, so the currency is whatever is selected when the
            // order is built.
            if (moneda.getSelectedItemPosition() == 0) {
                orderItem = new OrderItem(Long.toString(item.originalId), item.name, item.priceUsd, "USD", item.quantity);
            } else {
                orderItem = new OrderItem(Long.toString(item.originalId), item.name, item.priceCup, "EURO", item.quantity);
            }

            orderItems.add(orderItem);
        }

        return orderItems;
    }

    public class CartItemAdapter extends RecyclerView.Adapter {
        public CartFragment cartFragment = CartFragment.this;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_producto_compra, parent, false);
            RecyclerView.ViewHolder vh = new CartItemHolder(v);
            return vh;
        }

        @Override
        public int getItemCount() {
            // Reads the current cartItems field, so after the callbacks swap in an empty list the
            // count drops to 0 once the adapter is notified.
            return cartItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CartItemHolder itemHolder = (CartItemHolder) holder;

            CartItem item = cartItems.get(position);

            // typologyId codes "1" to "6" each map to an icon; any other value gets ic_print.
            switch (item.typologyId) {
                case "1":
                    itemHolder.icon.setImageResource(R.drawable.ic_ebook);
                    break;
                case "2":
                    itemHolder.icon.setImageResource(R.drawable.ic_app);
                    break;
                case "3":
                    itemHolder.icon.setImageResource(R.drawable.ic_video);
                    break;
                case "4":
                    itemHolder.icon.setImageResource(R.drawable.ic_audiolibro);
                    break;
                case "5":
                    itemHolder.icon.setImageResource(R.drawable.ic_multimedia);
                    break;
                case "6":
                    itemHolder.icon.setImageResource(R.drawable.ic_libro);
                    break;
                default:
                    itemHolder.icon.setImageResource(R.drawable.ic_print);
                    break;
            }

            itemHolder.nombre.setText(item.name);
            itemHolder.formato_name.setText(item.formatName);
            // The "#.##" pattern rounds to at most two decimals and drops trailing zeros: price
            // "3.333" with quantity 2 gives 6.666, shown as "6.67", and "2.5" with quantity 3
            // gives "7.5".
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            String totalPrice;
            if (moneda.getSelectedItemPosition() == 0) {
                // A price string that is not a number makes parseDouble throw
                // NumberFormatException while the row is being bound.
                double precio = Double.parseDouble(item.priceUsd);
                totalPrice = decimalFormat.format(precio * item.quantity);
                // The text shows the total for all units, not the unit price, followed by the
                // quantity.
                itemHolder.precio.setText(totalPrice + " usd (" + item.quantity + " unidades)");
            } else {
                double precio = Double.parseDouble(item.priceCup);
                totalPrice = decimalFormat.format(precio * item.quantity);
                itemHolder.precio.setText(totalPrice + " euros (" + item.quantity + " unidades)");
            }

            itemHolder.formato.setText(item.format);
        }

        public class CartItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView icon;
            public TextView nombre, formato_name, precio, formato;
            public CartItemAdapter cartAdapter = CartItemAdapter.this;

            public CartItemHolder(View v) {
                super(v);
                icon = (ImageView) v.findViewById(R.id.icon);
                nombre = (TextView) v.findViewById(R.id.nombre_producto);
                formato_name = (TextView) v.findViewById(R.id.formato_name);
                precio = (TextView) v.findViewById(R.id.precio);
                formato = (TextView) v.findViewById(R.id.formato);
                // The whole row is clickable, and each click opens the delete dialog for that row.
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();
                // NO_POSITION means the row is no longer bound to adapter data, for example after
                // a removal that hasn't been laid out yet, so no dialog is opened for it.
                if (position != RecyclerView.NO_POSITION) {
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_delete_compra);
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
                    dialog.getWindow().getAttributes().windowAnimations = R.style.animation;

                    Button cerrar = (Button) dialog.findViewById(R.id.cerrar);
                    cerrar.setOnClickListener(new DismissDialogClickListener(dialog));

                    Button aceptar = (Button) dialog.findViewById(R.id.aceptar);
                    // The position is captured when the row is clicked, so it refers to the list
                    // as it was when the dialog opened.
                    aceptar.setOnClickListener(new RemoveCartItemClickListener(this, position, dialog));

                    dialog.show();
                }
            }
        }
    }

    /**
     * Adapts listdestinos for a spinner-style view showing each recipient's name and phone; every
     * item id is 0.
     */
    public class CustomAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listdestinos.size();
        }

        @Override
        public Object getItem(int position) {
            return listdestinos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View v, ViewGroup vg) {
            // A recycled view is reused when one is passed in; a new one is inflated with a null
            // parent, so the layout root's params from XML are not applied.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_destinatario_spin, null);
            }

            TextView nombre = (TextView) v.findViewById(R.id.nombre);
            nombre.setText(listdestinos.get(i).getName());

            TextView telefono = (TextView) v.findViewById(R.id.telefono);
            telefono.setText(listdestinos.get(i).getPhone());

            return v;
        }
    }

    /**
     * Supplies the currency spinner from monedas; the selected position is an index into that
     * array.
     */
    public class CustomSwipeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return monedas.length;
        }

        @Override
        public Object getItem(int position) {
            return monedas[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View v, ViewGroup vg) {
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_spinner, null);
            }

            TextView text = (TextView) v.findViewById(R.id.spin);
            text.setText(monedas[i]);

            return v;
        }
    }
}
