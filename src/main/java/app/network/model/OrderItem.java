/*
 * Write-only request body entry: the constructor fixes all five values and there are no getters.
 * The price stays text as the catalogue gives it, and quantity counts units.
 */
package app.network.model;

/**
 * One cart row as an order sends it: the item id, its name, the unit price in the chosen currency
 * ("USD" or "EURO") and the quantity.
 */
public class OrderItem {

    private String id;
    private String name;
    private String price;
    private String currency;
    private int quantity;

    public OrderItem(String id, String name, String price, String currency, int quantity) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.currency = currency;
        this.quantity = quantity;
    }
}
