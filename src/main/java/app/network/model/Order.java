/*
 * Write-only request body: the fields have no getters and are serialized as set. The two-argument
 * constructor leaves recipient null, for orders whose items are all downloadable.
 */
package app.network.model;

import java.util.List;

/**
 * Body of api/bookstore/orders: the user's token, the items and, when some item is not
 * downloadable, the recipient.
 */
public class Order {

    private String token;
    private Recipient recipient;
    private List<OrderItem> items;

    public Order(String token, List<OrderItem> items) {
        this.token = token;
        this.items = items;
    }

    public Order(String token, Recipient recipient, List<OrderItem> items) {
        this.token = token;
        this.recipient = recipient;
        this.items = items;
    }
}
