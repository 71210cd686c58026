/*
 * Write-only body holding the client credentials and the grant type under snake_case keys;
 * clientId is a long, so it is sent as a JSON number, not as text.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of oauth/token.
 */
public class TokenRequest {

    @SerializedName("client_id")
    private long clientId;
    @SerializedName("client_secret")
    private String clientSecret;
    @SerializedName("grant_type")
    private String grantType;

    public TokenRequest(long clientId, String clientSecret, String grantType) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.grantType = grantType;
    }
}
