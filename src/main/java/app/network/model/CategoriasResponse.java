/*
 * Gson maps the JSON key thematics onto categorias; the list is null when the key is missing.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of api/thematics.
 */
public class CategoriasResponse {

    @SerializedName("thematics")
    private List<Categoria> categorias;

    public List<Categoria> getCategorias() {
        return categorias;
    }
}
