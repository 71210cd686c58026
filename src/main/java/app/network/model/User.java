/*
 * Mutable account model: every field except the token has a setter, and the token has only a
 * getter. The id is a Long, so it stays null until it is set or parsed. loggedIn is a plain field,
 * which the tests' logIn sets before the store saves the user.
 */
package app.network.model;

/**
 * A bookshop account, as the server answers it and as the local store keeps it.
 */
public class User {

    private Long id;
    private String name;
    private String email;
    private String password;
    private String token;
    private boolean loggedIn;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The user's own token, which an order carries.
     */
    public String getToken() {
        return token;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
