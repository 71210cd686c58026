/*
 * Read-only model of the token answer under snake_case keys. Session.isExpired compares an
 * absolute time in ms, so an expires_in of "3600" must be stored as the current time plus 3 600
 * 000 ms, not as 3600.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of oauth/token; expires_in is a string of seconds.
 */
public class TokenResponse {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("expires_in")
    private String expiresIn;
    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
