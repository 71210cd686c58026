/*
 * Read-only model of one downloadable entry, with a getter per field and no setters; the values
 * come from the listDownloads answer by matching key names.
 */
package app.network.model;

/**
 * A purchased downloadable item, as api/bookstore/listDownloads lists it; path is what
 * api/bookstore/downloads takes, and its last segment names the saved file.
 */
public class Product {

    private String name;
    private String format;
    private String language;
    private String path;

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Language code, "es" or "en".
     */
    public String getLanguage() {
        return language;
    }

    public String getPath() {
        return path;
    }
}
