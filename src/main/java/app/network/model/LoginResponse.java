/*
 * Reading get(0), as the tests' logIn does, throws on the empty list of a failed login.
 */
package app.network.model;

import java.util.List;

/**
 * Answer of api/users/login: the matching user, or an empty list for wrong credentials.
 */
public class LoginResponse {

    private List<User> users;

    public List<User> getUsers() {
        return users;
    }
}
