/*
 * Plain holder of one cart row's columns, filled and read field by field; ids and quantity are
 * ints, while prices and the downloadable flag stay as text.
 */
package app.data.local;

/**
 * One stored purchase row of the cart (table dat_compra), as CartFragment reads it.
 */
public class CartItem {
    public int id;
    public int originalId;
    public int productId;
    public String typologyId;
    public String name;
    public String priceCup;
    public String priceUsd;
    public String format;
    public String formatName;
    /**
     * "1" when the item is downloadable; any other item needs a recipient.
     */
    public String downloadable;
    public int quantity;
    public String email;
}
