/*
 * Lists the products the logged-in user has bought and saves a chosen one into the public
 * Downloads folder. loadPurchases either fetches the list for the user's email or, when the stored
 * token has expired, fetches a new token, saves it and calls itself again. Its callbacks switch
 * between the progress bar, list, empty view and error view. The adapter reads the shared items
 * field, which each successful fetch replaces. A download button asks the server for the file body
 * and hands it to DownloadTask, which copies it to disk on a background thread while a progress
 * dialog shows the percentage.
 */
package app.cart;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.local.LibreriaDbHelper;
import app.network.ApiClient;
import app.network.ApiClientHolder;
import app.network.model.DownloadsResponse;
import app.network.model.Product;
import app.network.model.Session;
import app.network.model.TokenRequest;
import app.network.model.TokenResponse;
import app.network.model.User;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

import common.view.LayoutUtils;

import lib.ui.UiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadsFragment extends Fragment {

    public Context context;
    public LibreriaDbHelper session;
    /**
     * Current access token. A refresh replaces and saves it, so the next loadPurchases call checks
     * the new one.
     */
    public Session token;
    public ApiInterface api;
    public RecyclerView downloadsList;
    /**
     * Products shown by the adapter. Each successful fetch replaces the whole list, and the
     * adapter reads this field at bind time rather than keeping its own copy.
     */
    public List<Product> items;
    public DownloadsAdapter adapter;
    public TextView emptyView;
    public RelativeLayout errorView;
    public ProgressBar progressBar;

    @Override
    public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle args
    ) {
        View view = inflater.inflate(
          R.layout.fragment_comprados, container, false);
        context = getContext();
        api = ApiClient.getClient(context).create(ApiInterface.class);
        session = LibreriaDbHelper.getInstance(context);
        token = session.getToken();
        downloadsList = view.findViewById(R.id.descargas_rv);
        // Hidden until a fetch succeeds with at least one product; the progress bar shows in the
        // meantime.
        downloadsList.setVisibility(View.GONE);
        items = new LinkedList<>();
        adapter = new DownloadsAdapter();
        LinearLayoutManager llManager = new
          LinearLayoutManager(context);
        downloadsList.setLayoutManager(llManager);
        downloadsList.setItemAnimator(new DefaultItemAnimator());
        downloadsList.setAdapter(adapter);
        ((MainActivity) context).clearCategorySelection();
        emptyView = view.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        errorView = view.findViewById(R.id.error_rl);
        errorView.setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.progress);
        Button retryButton = view.findViewById(R.id.reintentar);
        retryButton.setOnClickListener(new DownloadsRetryClickListener(this));
        // The first load starts only once all four views it toggles have been found.
        loadPurchases();
        return view;
    }


    // Loads the purchased products; an expired token is refreshed first and the load is retried.
    public final void loadPurchases() {
        // Every call starts from the loading state, with only the progress bar visible.
        progressBar.setVisibility(View.VISIBLE);
        downloadsList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        Call call;
        Callback callback;
        // The token is checked before each request. An expired one sends this call to the token
        // service instead, and the purchases request waits for the refreshed token.
        if (!token.isExpired()) {
            User user = session.getLoggedUser();
            // With no logged-in user nothing is requested; only a message is shown.
            if (user == null) {
                UiUtils.showMessage(
                  context,
                  "Debe iniciar sesión para ver los productos comprados."
                );
                return;
            }
            call = api.postListDownloads(user.getEmail());
            callback = new Callback<DownloadsResponse>() {

                @Override
                public void onResponse(
                  Call<DownloadsResponse> call,
                  Response<DownloadsResponse> response
                ) {
                    if (response.isSuccessful()) {
                        DownloadsResponse body = response.body();
                        // The fetched list replaces items outright, and the adapter is told only
                        // after the swap.
                        items = body.getProducts();
                        // An empty result shows the empty view in place of an empty list.
                        if (items.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            downloadsList.setVisibility(View.GONE);
                        } else {
                            downloadsList.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // An HTTP error status shows the error view, which holds the retry button.
                        errorView.setVisibility(View.VISIBLE);
                        downloadsList.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(
                  Call<DownloadsResponse> call,
                  Throwable t
                ) {
                    errorView.setVisibility(View.VISIBLE);
                    downloadsList.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }

            };
        } else {
            // The token request goes through a separate client from ApiClientHolder, not through
            // the api field.
            ApiInterface tokenApi = ApiClientHolder.getClient(context).create(
              ApiInterface.class);
            // The refresh request carries the stored refresh token and client id.
            call = tokenApi.postToken(
              new TokenRequest(2L, token.getRefreshToken(), token.getClientId())
            );
            callback = new Callback<TokenResponse>() {

                @Override
                public void onResponse(
                  Call<TokenResponse> call,
                  Response<TokenResponse> response
                ) {
                    // The progress bar is hidden here, but a successful refresh calls
                    // loadPurchases, which shows it again.
                    progressBar.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        TokenResponse body = response.body();
                        // Expiry is stored as an absolute time in milliseconds, with expires_in
                        // given in seconds. For example, "3600" received at time T gives T +
                        // 3,600,000. A non-numeric value makes parseLong throw.
                        token = new Session(
                          body.getAccessToken(),
                          new Date().getTime()
                          + (Long.parseLong(body.getExpiresIn()) * 1000L),
                          body.getRefreshToken()
                        );
                        session.saveToken(token);
                        // The token field now holds the saved token, so this second pass checks it
                        // and not the old one.
                        loadPurchases();
                    } else {
                        errorView.setVisibility(View.VISIBLE);
                        downloadsList.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(
                  Call<TokenResponse> call,
                  Throwable t
                ) {
                    errorView.setVisibility(View.VISIBLE);
                    downloadsList.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }

            };
        }
        // Either request runs asynchronously, and its callback updates the views when it returns.
        call.enqueue(callback);
    }


    /**
     * Copies one downloaded response body to a file, reporting progress as whole percentages
     * passed as strings. A null result means success and any other string means failure.
     */
    public class DownloadTask extends AsyncTask<String, String, String> {

        public ResponseBody body;
        public ProgressDialog dialog;
        public String url;
        /**
         * Expected length from the response, cast to int. contentLength gives -1 when the length
         * is unknown, which turns percentage reporting off below.
         */
        public int totalBytes;

        public DownloadTask(ResponseBody body, String url) {
            this.body = body;
            this.url = url;
            totalBytes = (int) body.contentLength();
        }


        // Writes the body into the public Downloads folder, named after the last URL segment.
        @Override
        public String doInBackground(String... args) {
            // For a path such as "books/x.pdf" the file becomes Downloads/x.pdf. FileOutputStream
            // overwrites an existing file of that name.
            String[] pSplit = url.split("/");
            File file = new File(
              Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
              + "/"
              + pSplit[pSplit.length - 1]
            );
            // Both streams are closed however the copy ends.
            try (InputStream is = body.byteStream(); OutputStream os = new FileOutputStream(file)) {
                // Copies in 1024-byte chunks and checks for cancellation between chunks.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = is.read(data)) != -1) {
                    // After cancel, AsyncTask calls onCancelled rather than onPostExecute, so this
                    // null result is never shown.
                    if (isCancelled()) {
                        is.close();
                        return null;
                    }
                    total += count;
                    // The percentage is computed in long arithmetic before dividing: 512 of 2048
                    // bytes gives 51200 / 2048 = 25. It is skipped when the length is unknown.
                    if (totalBytes > 0) {
                        String current = Integer.toString(
                          (int)((total * 100) / totalBytes));
                        publishProgress(current);
                    }
                    os.write(data, 0, count);
                }
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                // A copy that broke off leaves no partial file; a file that could not be opened
                // (FileNotFoundException) is left as it was.
                if (!(e instanceof FileNotFoundException))
                    file.delete();
            }
            // Reached only after an IOException; onPostExecute then tells the user.
            return "Something went wrong";
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            String[] pSplit = url.split("/");
            // Built on the UI thread before the copy starts. The user cannot cancel it, and its 0
            // to 100 scale matches the percentages.
            dialog = new ProgressDialog(context);
            dialog.setTitle(pSplit[pSplit.length - 1]);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            dialog.setMax(100);
            dialog.show();
        }


        @Override
        public void onProgressUpdate(String... progress) {
            // Only the first value is used; doInBackground always passes a decimal string.
            int currentProgress = Integer.parseInt(progress[0]);
            dialog.setProgress(currentProgress);
        }


        @Override
        public void onPostExecute(String result) {
            // The dialog closes on both outcomes. Only a non-null result, which doInBackground
            // returns after an IOException, shows the error message.
            dialog.dismiss();
            if (result != null)
                UiUtils.showMessage(context,
                  "Ha ocurrido un error. No se pudo descargar el producto.");
        }

    }


    public class DownloadsAdapter
      extends RecyclerView.Adapter<DownloadsAdapter.ProductViewHolder> {

        @Override
        public ProductViewHolder onCreateViewHolder(
          ViewGroup parent,
          int viewType
        ) {
            View productLayout = LayoutUtils.inflate(parent,
              R.layout.item_producto_descarga, parent, false);
            return new ProductViewHolder(productLayout);
        }


        @Override
        public void onBindViewHolder(
          final ProductViewHolder holder,
          int pos
        ) {
            // Reads the fragment's items field at bind time, so a rebind shows the latest fetched
            // list.
            Product product = items.get(pos);
            holder.nameView.setText(product.getName());
            holder.formatView.setText(product.getFormat());
            // Only "es" and "en" have a label; any other code, or none, clears the recycled view's
            // previous one.
            switch (String.valueOf(product.getLanguage())) {
                case "es":
                    holder.languageView.setText("Idioma: Español");
                    break;
                case "en":
                    holder.languageView.setText("Idioma: Inglés");
                    break;
                default:
                    holder.languageView.setText("");
                    break;
            }
        }


        @Override
        public int getItemCount() {
            // Zero before the first fetch, since items starts as an empty list.
            return items.size();
        }


        public class ProductViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public TextView formatView;
            public TextView languageView;
            public ImageView downloadButton;

            public ProductViewHolder(View layout) {
                super(layout);
                nameView = layout.findViewById(R.id.nombre_producto);
                formatView = layout.findViewById(R.id.formato);
                languageView = layout.findViewById(R.id.idioma);
                downloadButton = layout.findViewById(R.id.download);
                // Set once per holder; each click looks up its product by adapter position, so a
                // recycled holder downloads the item it currently shows.
                downloadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        // NO_POSITION means the holder is being removed or rebound, and the click
                        // is dropped.
                        if (pos != RecyclerView.NO_POSITION) {
                            Product product = items.get(pos);
                            User user = session.getLoggedUser();
                            // The request sends the logged-in user's email and the product's path.
                            api.postDownloads(user.getEmail(), product.getPath()
                              ).enqueue(new Callback<ResponseBody>() {

                                @Override
                                public void onResponse(
                                  Call<ResponseBody> call,
                                  Response<ResponseBody> response
                                ) {
                                    if (response.isSuccessful()) {
                                        // The product path also names the saved file.
                                        String url = product.getPath();
                                        ResponseBody body = response.body();
                                        // The empty string argument is not read by doInBackground.
                                        new DownloadTask(body, url).execute("");
                                    } else {
                                        UiUtils.showMessage(
                                          context,
                                          "Ha ocurrido un error. No se pudo" +
                                          " descargar el producto."
                                        );
                                    }
                                }

                                @Override
                                public void onFailure(
                                  Call<ResponseBody> call,
                                  Throwable t
                                ) {
                                    UiUtils.showMessage(context, "Ha ocurrido un error. No se" +
                                      " pudo descargar el producto.");
                                }

                            });
                        }
                    }

                });
            }
        }

    }

}
