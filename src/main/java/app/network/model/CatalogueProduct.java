/*
 * Read-only model of a catalogue product: every field is a private string matching the JSON key of
 * the same name, and there are no setters. getTitle and getImageUrl return the same fields as
 * getName and getImage, so both names always agree.
 */
package app.network.model;

/**
 * A catalogue product, as the product lists, the search and the product page get it. Its items
 * (formats and prices) come apart, as ProductItem.
 */
public class CatalogueProduct {

    /**
     * The id is text, not a number.
     */
    private String id;
    private String name;
    private String author;
    private String editorial;
    private String themes;
    private String description;
    private String image;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, read under this name by the product page.
     */
    public String getTitle() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getEditorial() {
        return editorial;
    }

    /**
     * The names of the product's thematics, as one text.
     */
    public String getThemes() {
        return themes;
    }

    /**
     * HTML text.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Absolute URL of the product's image.
     */
    public String getImage() {
        return image;
    }

    /**
     * The image URL, read under this name by the product grids.
     */
    public String getImageUrl() {
        return image;
    }
}
