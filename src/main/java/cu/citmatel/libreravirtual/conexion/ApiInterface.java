/*
 * Retrofit description of the bookstore's HTTP API. Each method maps an endpoint, relative to the
 * client's base URL, to a Call that callers run with enqueue or execute. Path, query, form-field
 * and body annotations decide where each argument goes, and responses are converted by the
 * converter configured on the Retrofit instance.
 */
package cu.citmatel.libreravirtual.conexion;

import app.network.model.CategoriasResponse;
import app.network.model.DownloadsResponse;
import app.network.model.LoginResponse;
import app.network.model.Order;
import app.network.model.CatalogueProduct;
import app.network.model.ProductItem;
import app.network.model.TokenRequest;
import app.network.model.TokenResponse;
import app.network.model.TypologiesResponse;
import app.network.model.User;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiInterface {

    @GET("api/typologies/{typology}/products")
    Call<List<CatalogueProduct>> getProductsForTypologyApi(@Path("typology") Long typologyId);

    /**
     * This POST sends its search text as a query parameter and has no request body.
     */
    @POST("api/bookstore/search")
    Call<List<CatalogueProduct>> searchProducts(@Query("query") String query);

    @GET("api/thematics/{thematic}/products")
    Call<List<CatalogueProduct>> getProductosForThematicsApi(@Path("thematic") Long tematicaId);

    @GET("api/bookstore/products/{productoId}/products")
    Call<List<ProductItem>> getProductsForProductApi(@Path("productoId") String productoId);

    @GET("api/bookstore/products/{productoId}")
    Call<CatalogueProduct> getDetailProductApi(@Path("productoId") String detailProductoId);

    /**
     * FormUrlEncoded sends the fields as an application/x-www-form-urlencoded body, and a null
     * field value is omitted.
     */
    @FormUrlEncoded
    @POST("api/users")
    Call<User> postUserApi(@Field("name") String name,
                           @Field("email") String email,
                           @Field("password") String password);

    @FormUrlEncoded
    @POST("api/bookstore/listDownloads")
    Call<DownloadsResponse> postListDownloads(@Field("email") String email);

    @GET("api/thematics")
    Call<CategoriasResponse> getTematicasApi();

    @GET("api/typologies")
    Call<TypologiesResponse> getTypologies();

    /**
     * The TokenRequest is serialised as the request body; BuyClickListener uses this call to renew
     * an expired session.
     */
    @POST("oauth/token")
    Call<TokenResponse> postToken(@Body TokenRequest tokenRequest);

    @FormUrlEncoded
    @POST("api/users/login")
    Call<LoginResponse> postUserLoginApi(@Field("email") String email,
                                         @Field("password") String password);

    /**
     * Streaming leaves the response body unbuffered, so callers read it incrementally and must
     * close the ResponseBody.
     */
    @Streaming
    @FormUrlEncoded
    @POST("api/bookstore/downloads")
    Call<ResponseBody> postDownloads(@Field("email") String email,
                                     @Field("file") String file);

    /**
     * The argument replaces the endpoint path, and a relative value resolves against the base URL.
     */
    @GET
    Call<ResponseBody> getImage(@Url String imageUrl);

    @POST("api/bookstore/orders")
    Call<ResponseBody> postOrden(@Body Order order);

    @GET("api/users")
    Call<Object> getUsersApi(
            @Query("page") int page,
            @Query("limit") int limit
    );

}
