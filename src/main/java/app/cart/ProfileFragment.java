/*
 * Shows the logged-in user's name, email and saved recipients in a fragment, all read from the
 * local store, and gives each recipient row a delete button that opens a confirmation dialog.
 * onCreateView works in a fixed order: context, api and store first, then session and profile from
 * the store, then the list and its adapter, then the listeners, and last loadRecipients. The
 * adapter and its holders are inner classes that read the fragment's recipients field and context
 * directly, so replacing that field is enough to change what the list shows. Logout, add, retry
 * and delete actions go to separate listener classes that receive this fragment or a holder.
 */
package app.cart;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.local.LibreriaDbHelper;
import app.network.ApiClient;
import app.network.model.Recipient;
import app.network.model.Session;
import app.network.model.User;

import common.view.LayoutUtils;

import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

import java.util.LinkedList;
import java.util.List;

public class ProfileFragment extends Fragment {
    /**
     * Local database helper; the session, the logged user and the recipient list are all read
     * through it.
     */
    public LibreriaDbHelper store;

    public Session session;
    public User profile;

    /**
     * Built and configured in onCreateView but not shown anywhere in this class.
     */
    public Dialog loadingDialog;

    public Context context;

    public RecyclerView recyclerView;
    public RecipientAdapter adapter;
    /**
     * Replaced wholesale by loadRecipients; the adapter reads this field on every call, so it must
     * not be null when the list lays out.
     */
    public List<Recipient> recipients;

    /**
     * Hidden when the view is created; the retry button in the same layout gets a
     * RefreshClickListener.
     */
    public RelativeLayout errorLayout;

    public ApiInterface api;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_perfil, container, false);
        // Kept in a field because each holder's delete dialog is built from it later, after
        // onCreateView has returned.
        context = getContext();
        api = ApiClient.getClient(context).create(ApiInterface.class);
        store = LibreriaDbHelper.getInstance(context);
        // Session and profile are read before any view is filled; a null profile makes the getName
        // call below throw a NullPointerException.
        session = store.getToken();
        profile = store.getLoggedUser();
        ((TextView) view.findViewById(R.id.nombre)).setText(profile.getName());
        ((TextView) view.findViewById(R.id.correo)).setText(profile.getEmail());
        loadingDialog = new Dialog(getContext());
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.dialog_load);
        // Transparent window background, so only what the dialog_load layout draws is visible.
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither the back button nor a touch outside the dialog can dismiss it.
        loadingDialog.setCancelable(false);

        recyclerView = view.findViewById(R.id.destinatarios_rv);
        // Starts empty, so getItemCount returns 0 if the adapter is asked for items before
        // loadRecipients runs.
        recipients = new LinkedList<>();
        adapter = new RecipientAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // These four views come from the activity, not from this fragment's view. They are handed to
        // the logout listener.
        TextView registrarse = getActivity().findViewById(R.id.registrarse);
        TextView login = getActivity().findViewById(R.id.login);
        TextView myorders = getActivity().findViewById(R.id.descargas);
        TextView logout = getActivity().findViewById(R.id.logout);
        ((LinearLayout) view.findViewById(R.id.cerrar_session)).
                setOnClickListener(new LogoutClickListener(this, registrarse, login, myorders, logout));

        ((ImageView) view.findViewById(R.id.add_dest)).
                setOnClickListener(new AddProfileDestinationListener(this));

        errorLayout = view.findViewById(R.id.error_rl);
        errorLayout.setVisibility(View.GONE);

        ((Button) view.findViewById(R.id.reintentar)).
                setOnClickListener(new RefreshClickListener(this));
        // Runs after the adapter is attached, so the notify call inside acts on the adapter
        // the list already shows.
        loadRecipients();
        return view;
    }

    /**
     * Replaces the list with the store's destinations for the logged user's id, then reports a
     * full change. The adapter reads the fragment's field rather than keeping its own copy, so the
     * new list takes effect without a new adapter.
     */
    public final void loadRecipients() {
        recipients = store.getDestinations(
                profile.getId());
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the enclosing fragment's recipients field; each row shows one recipient's name
     * and phone.
     */
    public class RecipientAdapter extends RecyclerView.Adapter<RecipientAdapter.RecipientHolder> {
        public ProfileFragment fragment = ProfileFragment.this;

        @Override
        public int getItemCount() {
            return recipients.size();
        }

        @Override
        public void onBindViewHolder(RecipientHolder holder, int position) {
            // The position indexes recipients directly; for example, position 0 shows the first
            // destination the store returned.
            holder.nameView.setText(recipients.get(position).getName());
            holder.phoneView.setText(recipients.get(position).getPhone());
        }

        @Override
        public RecipientHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutUtils.inflate(parent, R.layout.item_destinatario, parent, false);
            return new RecipientHolder(view);
        }

        public class RecipientHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView nameView;
            public TextView phoneView;
            public ImageView deleteButton;
            /**
             * Gives code that holds only this holder a path to the adapter, and through the
             * adapter's fragment field to the fragment.
             */
            public RecipientAdapter adapter = RecipientAdapter.this;

            public RecipientHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.nombre);
                phoneView = itemView.findViewById(R.id.telefono);
                deleteButton = itemView.findViewById(R.id.delete);
                deleteButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position is read at click time because it can differ from the one bound
                // earlier. NO_POSITION means the row has no current adapter position, and the
                // click is then ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // A new dialog is built on each click, from the fragment's context.
                    Dialog removeDialog = new Dialog(context);
                    removeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    removeDialog.setContentView(R.layout.dialog_delete_compra);
                    removeDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
                    WindowManager.LayoutParams wlp = removeDialog.getWindow().getAttributes();
                    wlp.windowAnimations = R.style.animation;
                    ((TextView) removeDialog.findViewById(R.id.title)).setText("Eliminar destinatario");
                    ((TextView) removeDialog.findViewById(R.id.nombre)).setText("¿Desea eliminar los datos del destinatario?");
                    ((Button) removeDialog.findViewById(R.id.cerrar)).setOnClickListener(new DismissClickListener(removeDialog));
                    ((Button) removeDialog.findViewById(R.id.aceptar)).setOnClickListener(
                            new DeleteRecipientListener(this, position, removeDialog));

                    // The close button gets a DismissClickListener for this dialog. The accept
                    // button gets a DeleteRecipientListener with this holder, the position
                    // captured above and the dialog.
                    removeDialog.show();
                }
            }
        }
    }
}
