package mic.app.gastosdecompras.models;

/**
 * A sub user row: its pk, the text shown (the email) and whether it is disabled.
 */
public class ModelSubuser {

    private int pk;
    private String text;
    private boolean deleted;

    public ModelSubuser(int pk, String text, boolean deleted) {
        this.pk = pk;
        this.text = text;
        this.deleted = deleted;
    }

    public int getPk() {
        return pk;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
