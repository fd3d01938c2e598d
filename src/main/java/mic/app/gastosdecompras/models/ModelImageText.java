package mic.app.gastosdecompras.models;

/**
 * A menu row: a text with a drawable resource as its icon.
 */
public class ModelImageText {

    private final String text;
    private final int image;

    public ModelImageText(String text, int image) {
        this.text = text;
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public int getImage() {
        return image;
    }
}
