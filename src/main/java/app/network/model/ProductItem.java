/*
 * Read-only model of one buyable form of a product; SerializedName maps its snake_case JSON keys.
 * Some getters are aliases: getType returns typologyId and getPrice returns priceCup, so renaming
 * either field changes both getters. Prices, limit and the downloadable flag are kept as text, so
 * callers must compare them as strings or parse them first.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * One way to buy a product: its typology, format, prices in euro (price_cup) and usd, the most
 * that can be bought at once, whether it is downloadable ("1") and, for items read on line, a URL.
 */
public class ProductItem {

    /**
     * The id is a long here, while CartItem keeps its ids as int.
     */
    private long id;
    private String name;
    @SerializedName("typology_id")
    private String typologyId;
    private String format;
    @SerializedName("format_name")
    private String formatName;
    @SerializedName("price_cup")
    private String priceCup;
    @SerializedName("price_usd")
    private String priceUsd;
    private String downloadable;
    /**
     * This is text, not a number, so a caller must parse it before comparing it with a quantity.
     */
    private String limit;
    private String url;

    public long getId() {
        return id;
    }

    /**
     * Null when the item is named after its product.
     */
    public String getName() {
        return name;
    }

    public String getTypologyId() {
        return typologyId;
    }

    /**
     * The typology id, read under this name for the item's icon.
     */
    public String getType() {
        return typologyId;
    }

    public String getFormat() {
        return format;
    }

    public String getFormatName() {
        return formatName;
    }

    public String getPriceCup() {
        return priceCup;
    }

    /**
     * The euro price (price_cup), read under this name by the product page.
     */
    public String getPrice() {
        return priceCup;
    }

    public String getPriceUsd() {
        return priceUsd;
    }

    public String getDownloadable() {
        return downloadable;
    }

    public String getLimit() {
        return limit;
    }

    public String getUrl() {
        return url;
    }
}
