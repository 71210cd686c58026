/*
 * Runs on every request of ApiClient's HTTP client and reads the token from LibreriaDbHelper at
 * send time. A token stored after the client was built is therefore still used.
 */
package app.network;

import android.content.Context;

import app.data.local.LibreriaDbHelper;
import app.network.model.Session;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds "Authorization: Bearer <access token>" from the stored token to each request; a request
 * goes as it is when no token is stored. The stored token type is not used: most renewals store
 * the reply's refresh token in its place.
 */
public class TokenInterceptor implements Interceptor {

    public final Context context;

    public TokenInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The session is read per request rather than cached, so a renewed token takes effect on
        // the very next call.
        Session session = LibreriaDbHelper.getInstance(context).getToken();
        Request request = chain.request();
        if (session.getAccessToken() != null) {
            // header replaces any Authorization value already set on the request.
            request = request.newBuilder()
                    .header("Authorization", "Bearer " + session.getAccessToken())
                    .build();
        }
        return chain.proceed(request);
    }
}
