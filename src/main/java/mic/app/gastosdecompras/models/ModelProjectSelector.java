/*
 * Pairs a project pk and name with a selected flag, all final and set in the constructor, exposed
 * through getters only.
 */
package mic.app.gastosdecompras.models;

public class ModelProjectSelector {

    private final int pk;
    private final String name;
    private final boolean selected;

    public ModelProjectSelector(int pk, String name, boolean selected) {
        this.pk = pk;
        this.name = name;
        this.selected = selected;
    }

    public int getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }
}
