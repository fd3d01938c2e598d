/*
 * Sends a copy of Room's database file to the server, lists the copies kept there, and brings one
 * back. Each request runs through ServerConnection.post: the body is filled and the answer read on
 * its background thread, and the callback runs on the main thread. Recovery shares the fileName
 * field between its two steps: writeFile saves and edits the downloaded file, then onRecovered
 * restores it by that name only on success.
 */
package mic.app.gastosdecompras.json;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.files.FileManager;
import mic.app.gastosdecompras.models.ModelFileBackup;
import mic.app.gastosdecompras.server.apiV2.ServerConnection;
import mic.app.gastosdecompras.utils.Utilities;

/**
 * Copies of Room's database file kept on the server for the account's email.
 */
public class BackupsServer {

    private static final String TAG = "BACKUPS_SERVER";

    public interface OnListBackups {
        void onResult(Boolean ok, List<ModelFileBackup> list);
    }

    private final Context context;
    private final ServerConnection connection;
    private String fileName;

    public BackupsServer(Context context) {
        this.context = context;
        this.connection = new ServerConnection(context);
    }

    /** Named "backup_yyyy_MM_dd_HHmmss.db", so FileManager counts it as a backup. */
    public void uploadBackup(String email, Services.OnFinished onFinished) {
        Log.i(TAG, "uploadBackup()");
        // Locale.US keeps the timestamp digits and separators the same in any device locale.
        String name = "backup_" + new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date()) + ".db";
        // The Base64 of the whole file is built in the Fill step on the background thread, so a
        // failed read ends as onFinish(false).
        connection.post("backup/upload",
                body -> body.put("email", email).put("name", name).put("data", Base64.encodeToString(readDatabase(), Base64.NO_WRAP)),
                answer -> false, (success, changed, message) -> onFinished.onFinish(success));
    }

    /** The logged email's backups. */
    public void getListBackups(OnListBackups onListBackups) {
        Log.i(TAG, "getListBackups()");
        List<ModelFileBackup> list = new ArrayList<>();
        // Filled by readList on the background thread; on failure the callback still gets it, with
        // whatever rows were added before the error.
        connection.post("backup/list", body -> body.put("email", new Utilities(context).getEmail()),
                answer -> readList(answer, list), (success, changed, message) -> onListBackups.onResult(success, list));
    }

    /** Downloads the backup into the temporary folder and restores it from there. */
    public void recoverBackup(String idBackup, Services.OnFinished onFinished) {
        Log.i(TAG, "recoverBackup()");
        connection.post("backup/get",
                body -> body.put("email", new Utilities(context).getEmail()).put("id_backup", idBackup),
                this::writeFile, (success, changed, message) -> onRecovered(success, onFinished));
    }

    /**
     * Finds the file by the name Room's open helper reports, under the app's database folder;
     * readAll closes the stream.
     */
    private byte[] readDatabase() throws IOException {
        String name = Room.Companion.database(context).getOpenHelper().getDatabaseName();
        return ServerConnection.readAll(new FileInputStream(context.getDatabasePath(name)));
    }

    /**
     * Each entry needs id_backup, name and date, or getString throws and the request fails.
     * Returns false because listing changes nothing local.
     */
    private static boolean readList(JSONObject answer, List<ModelFileBackup> list) throws JSONException {
        JSONArray backups = answer.getJSONArray("backups");
        for (int i = 0; i < backups.length(); i++) {
            JSONObject backup = backups.getJSONObject(i);
            list.add(new ModelFileBackup(backup.getString("id_backup"), backup.getString("name"), backup.getString("date")));
        }
        return false;
    }

    /**
     * Decodes with NO_WRAP, as uploadBackup encoded. The output stream is closed before SQLite
     * opens the file, and the SQLite handle before onRecovered restores it; only the downloaded
     * copy in the temporary folder is edited.
     */
    private boolean writeFile(JSONObject answer) throws JSONException, IOException {
        fileName = answer.getString("name");
        File file = new File(new FileManager(context).getFolderTemporary(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(answer.getString("data"), Base64.NO_WRAP));
        }
        // The restored rows go out as local changes at the next sync, so the server keeps them.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            for (String table : new String[]{"projects", "categories", "movements"}) {
                database.execSQL("UPDATE " + table + " SET local_update = ?", new Object[]{1});
            }
        }
        return true;
    }

    private void onRecovered(boolean success, Services.OnFinished onFinished) {
        // fileName was set by writeFile in the same request; on failure it is not used.
        if (success) {
            new FileManager(context).restoreFile(fileName, 1);
        }
        onFinished.onFinish(success);
    }
}
