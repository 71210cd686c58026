/*
 * Lazily builds one Retrofit instance on the API base URL, with an OkHttp client that runs
 * TokenInterceptor, and returns that same instance on later calls. Both methods are synchronized,
 * so concurrent first calls still build only one client.
 */
package app.network;

import android.content.Context;

import cu.citmatel.r1ddl3.libreravirtual.R;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client of the bookshop API. Every request carries the stored token through
 * TokenInterceptor. The client is built once and kept until reset drops it.
 */
public class ApiClient {

    public static Retrofit retrofit;

    public static synchronized Retrofit getClient(Context context) {
        if (retrofit == null) {
            // The interceptor keeps the context of the first call; contexts passed on later calls
            // are ignored until reset.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new TokenInterceptor(context))
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
        }
        return retrofit;
    }

    /**
     * Drops the kept client, so the next getClient builds a new one.
     */
    public static synchronized void reset() {
        retrofit = null;
    }
}
