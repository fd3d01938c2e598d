/*
 * Holds one entry of the server's backup list as BackupsServer.readList builds it from the keys
 * id_backup, name and date, each kept as the string the server sent.
 */
package mic.app.gastosdecompras.models;

/**
 * A backup kept on the server.
 */
public class ModelFileBackup {

    private final String idBackup;
    private final String name;
    private final String date;

    public ModelFileBackup(String idBackup, String name, String date) {
        this.idBackup = idBackup;
        this.name = name;
        this.date = date;
    }

    public String getIdBackup() {
        return idBackup;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }
}
