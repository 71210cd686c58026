/*
 * Holds the stored API token, tells whether it must be renewed, and carries the extra fields that
 * a renewal request reads. Only the token, type and expiry can be set, through the setters or the
 * three-argument constructor. refreshToken, grantType, username and password have getters but no
 * setter or constructor argument.
 */
package app.network.model;

import java.util.Date;

/**
 * The API token kept in the local store: the token, its type and the absolute time in ms at which
 * it expires. The client fields are read by the renewal requests but are never filled.
 */
public class Session {

    private String accessToken;
    private String tokenType;
    private long expiresIn;
    private String refreshToken;
    private String clientId;
    private String clientSecret;
    private String grantType;
    private String username;
    private String password;

    public Session() {
    }

    public Session(String accessToken, long expiresIn, String tokenType) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.tokenType = tokenType;
    }

    /**
     * True when the token must be renewed: none is stored or its expiry time has passed.
     */
    public boolean isExpired() {
        // expiresIn is compared as an absolute time in ms. With expiresIn at 5000 and the clock at
        // 5000 the token is already expired, because the test is >=. A stored 0 always counts as
        // expired.
        return accessToken == null || new Date().getTime() >= expiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The access token, read under this name by ProductsFragment.
     */
    public String getToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
