/*
 * Holds the answer's typologies list; null when the key is missing.
 */
package app.network.model;

import java.util.List;

/**
 * Answer of api/typologies.
 */
public class TypologiesResponse {

    private List<Typology> typologies;

    public List<Typology> getTypologies() {
        return typologies;
    }
}
