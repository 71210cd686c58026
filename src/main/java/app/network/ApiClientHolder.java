/*
 * Lazily builds and keeps a second Retrofit instance on the same base URL but with Retrofit's
 * default OkHttp client, so its requests never pass through TokenInterceptor. It has no reset, so
 * the base URL read on the first call stays.
 */
package app.network;

import android.content.Context;

import cu.citmatel.r1ddl3.libreravirtual.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client that asks oauth/token; it sends no token.
 */
public class ApiClientHolder {

    public static Retrofit retrofit;

    public static synchronized Retrofit getClient(Context context) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
