/*
 * Holds the answer's products list; null when the answer lacks the key.
 */
package app.network.model;

import java.util.List;

/**
 * Answer of api/bookstore/listDownloads.
 */
public class DownloadsResponse {

    private List<Product> products;

    public List<Product> getProducts() {
        return products;
    }
}
