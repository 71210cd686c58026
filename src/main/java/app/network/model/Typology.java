/*
 * Read-only model with an id and a name; the id must be parsed before any numeric comparison.
 */
package app.network.model;

/**
 * A kind of product (e-book, app, video ...); its id is numeric text.
 */
public class Typology {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
