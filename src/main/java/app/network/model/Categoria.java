/*
 * A thematic parsed from api/thematics plus a UI-only flag; selected is transient, so Gson neither
 * reads nor writes it and every parsed entry starts unselected.
 */
package app.network.model;

/**
 * A thematic of the catalogue; selected marks the one shown in the drawer.
 */
public class Categoria {

    private String id;
    private String name;
    private transient boolean selected;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
