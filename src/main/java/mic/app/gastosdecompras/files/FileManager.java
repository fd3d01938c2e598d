/*
 * Keeps backups, documents and temporary folders under the app-specific external files directory,
 * creating any that are missing each time an instance is built. When a folder named by the
 * app_folder string exists at the external storage root, construction also moves its files into
 * the new folders (".db" names to backups, the rest to documents), empties its temp subfolder and
 * deletes the folders once they are empty. The other public methods write backups, trim them to
 * the newest eight, empty the temporary folder, copy files, and restore a chosen file over the
 * database before starting a MigrateCursorToRoom.
 */
package mic.app.gastosdecompras.files;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.database.MigrateCursorToRoom;

/**
 * Manages the backups, documents and temporary folders in the app's external storage
 */
public class FileManager {

    private final Context context;
    private final File folderApp;
    private final File folderTemp;


    public FileManager(Context context) {
        this.context = context;
        // Legacy locations sit at the external storage root, not in the app-specific directory the
        // folders below are created in.
        folderApp = new File(getRootDirectory(), getFolderApp());
        folderTemp = new File(getRootDirectory(), getFolderApp() + "/temp");
        createFolder(getFolderStorage(),"backups");
        createFolder(getFolderStorage(),"documents");
        createFolder(getFolderStorage(),"temporary");

        if(folderApp.exists()) {
            searchFiles();
        }
    }


    private void createFolder(File folderMain,String path) {

        // File joins the child onto the parent even with a leading "/", so this resolves to
        // folderMain/path; mkdir creates only this last level.
        File newFolder = new File(folderMain,"/" + path);
        if (!newFolder.exists()) {
            if (newFolder.mkdir()) {
                Log.i(TAG, path + " was created successfully!");
            } else {
                Log.i(TAG, path +" could not be created!");
            }
        }
    }


    private String getFolderApp() {
        return context.getString(R.string.app_folder);
    }

    private File getFolderStorage() {
        return context.getExternalFilesDir(null);
    }

    public File getFolderBackups(){
        return new File(getFolderStorage(),"/backups");
    }

    public File getFolderDocuments(){
        return new File(getFolderStorage(),"/documents");
    }

    public File getFolderTemporary(){
        return new File(getFolderStorage(),"/temporary");
    }

    private File getRootDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Keeps the eight newest backups and deletes the older ones
     */
    public void cleanFolderBackups() {

        Log.i(TAG,"cleanFolderBackup()");
        /*
        Only files whose name has at least 20 characters count as backups
         */
        if(getFolderBackups().exists()) {
            // Sorting newest first means the list index below equals a backup's age rank.
            File[] files = getFolderBackups().listFiles();
            if(files!= null && files.length > 0)
                Arrays.sort(files,FileManager::compareFilesByDate);
            if(files != null && files.length > 0){
                List<File> backups = new ArrayList<>();
                for(File file: files){
                    if(file.getName().length() >= 20) {
                        Log.i(TAG, file.getName() +": "+ file.getName().length());
                        backups.add(file);
                    }
                }

                // Indices 0 to 7 are kept. With ten qualifying backups, indices 8 and 9 are
                // deleted, which are the two oldest; files with shorter names are never counted or
                // removed.
                for(int i = 0 ; i < backups.size(); i++){
                    if(i > 7){
                        File file = backups.get(i);

                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Removes temporary files
     */
    public void cleanFolderTemporary() {

        Log.i(TAG,"cleanFolderTemp()");
        if(getFolderTemporary().exists()) {
            try {
                File[] files = getFolderTemporary().listFiles();
                if (files != null && files.length > 0)
                    Arrays.sort(files, FileManager::compareFilesByDate);
                if (files != null && files.length > 0) {
                    // The folder is listed again here, and every regular file is deleted;
                    // subfolders and their contents stay.
                    for (File file : Objects.requireNonNull(getFolderTemporary().listFiles())) {
                        if(file.isFile()){
                            file.delete();
                        }
                    }
                }
            }catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.i(TAG,"Error: " + e.getMessage());
            }
        }
    }

    // Newest files first
    private static int compareFilesByDate(File file1, File file2){
       // The arguments are swapped so the larger timestamp sorts first, e.g. a file modified at
       // 200 comes before one at 100.
       return Long.compare(file2.lastModified(), file1.lastModified());
    }


    /**
     * Moves files out of the old app folder and cleans its temp folder
     */
    private void searchFiles() {
        Log.i(TAG,"searchFiles():");
        ArrayList<String> backupFiles = new ArrayList<>();
        ArrayList<String> documentFiles = new ArrayList<>();
        ArrayList<String> temporaryFiles = new ArrayList<>();

        // search files to migrate
        try {
            // listFiles returns null when the folder is missing or unreadable; requireNonNull
            // turns that into the NullPointerException caught below, leaving the lists empty.
            for (File file : Objects.requireNonNull(folderApp.listFiles())) {
                // build an array list of files
                String name = file.getName();
                if (file.isFile()) {
                    // Any name containing ".db", such as "x.db.bak", counts as a backup;
                    // directories are skipped and stay behind.
                    if (name.contains(".db")) {
                        backupFiles.add(name);
                    } else
                        documentFiles.add(name);
                }
            }
        }catch (NullPointerException e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG,"No app folder!");
        }
        // search files to clean
        try {
            for (File file : Objects.requireNonNull(folderTemp.listFiles())){
                temporaryFiles.add(file.getName());
            }
        }catch (NullPointerException e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG,"No temp folder!");
        }

        // move backup files
        if(!backupFiles.isEmpty()){
            moveFiles(backupFiles, getFolderApp(), "backups");
        }
        // move document files
        if(!documentFiles.isEmpty()){
            moveFiles(documentFiles, getFolderApp(), "documents");
        }
        // clean temporary files
        if(!temporaryFiles.isEmpty()){
            // The temp folder is listed afresh rather than reusing the collected names, and each
            // entry is deleted.
            for (File file : Objects.requireNonNull(folderTemp.listFiles())) {
                file.delete();
            }
        }

        // delete folderTemp if it isn't in use
        if(temporaryFiles.isEmpty()){
            // File.delete removes only an empty directory, so this succeeds only if nothing is
            // left inside.
            folderTemp.delete();
        }

        // delete folderApp if it isn't in use
        if(documentFiles.isEmpty() && backupFiles.isEmpty()){
            // Tried only when the folder held no files; a leftover temp folder or subfolder still
            // makes the delete fail.
            folderApp.delete();
        }

    }

    /**
     * fromPath is relative to the storage root and toPath is relative to the app-specific
     * directory; the names are reused unchanged.
     */
    private void moveFiles(List<String> files, String fromPath, String toPath) {
        Log.i(TAG, "moveFiles() -> " + toPath);

        for (String file : files) {
            File source = new File(getRootDirectory(), fromPath + "/" + file);
            boolean isValid = copyFile(
                    source,
                    new File(getFolderStorage(), toPath + "/" + file));

            // A source is deleted only after a successful copy, so a failed copy leaves it in the
            // legacy folder.
            if (isValid) {
                source.delete();
            }
        }
    }


    public boolean writeToFile(String name, byte[] data) {
        Log.i(TAG, "writeToFile: ");
        try {
            // Creates a file in the primary external storage space of the
            // current application.
            // If the file does not exist, it is created.
            File folderBackup = getFolderBackups();
            File newFile= new File(folderBackup, name);
            try (FileOutputStream fos = new FileOutputStream(newFile)) {
                fos.write(data);
            }

            if(newFile.exists()){
                Log.i(TAG, newFile.getAbsolutePath());
            }else{
                Log.i(TAG, newFile.getName() + " NOT FOUND!");
            }
            // True means the write call returned; the exists check above only logs.
            return true;

        } catch (IOException e) {
            Log.e(TAG, "writeToFile(): " +  e.getMessage());
            // A partial file is no backup.
            new File(getFolderBackups(), name).delete();
            return false;
        }
    }


    public void restoreFile(String name, int restoreType){
        Log.i(TAG, "restoreFile: " + name);
        // A fresh instance runs the constructor again, including folder creation and the
        // legacy-folder move.
        FileManager manager = new FileManager(context);

        File file;
        // restoreType 1 reads from the temporary folder; any other value reads from backups.
        if (restoreType == 1)
            file = new File(manager.getFolderTemporary(), name);
        else
            file = new File(manager.getFolderBackups(), name);

        // A missing file makes the call do nothing: no copy and no migration.
        if(file.exists()) {
            // Overwrites the file at the database path named "database", then has
            // MigrateCursorToRoom read it; restoreFinished ignores the result.
            copyFile(file, new File( context.getDatabasePath("database").toString()));
            new MigrateCursorToRoom(context, FileManager::restoreFinished);
        }
    }

    private static void restoreFinished(Boolean isFinished) {

    }

    public static boolean copyFile(File sourceFile, File destinationFile){
        Log.i(TAG,"copyFile()");
        try {
            // createNewFile is needed only when the file is missing; FileOutputStream below
            // truncates an existing destination before writing.
            if(!destinationFile.exists()){
                Log.i(TAG,"!target.exists(): ");
                destinationFile.createNewFile();
            }

            Log.i(TAG,"getAbsolutePath: " + destinationFile.getAbsolutePath());
            Log.i(TAG,"source: " + sourceFile.getAbsolutePath());
            try (FileChannel inChannel = new FileInputStream(sourceFile).getChannel();
                 FileChannel outChannel = new FileOutputStream(destinationFile).getChannel()) {

                Log.i(TAG,"copyFile: " + inChannel.size());

                // Copies the source from position 0 up to its size as read at this moment;
                // try-with-resources closes both channels.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG,"error: " + e.getMessage());
            Log.e(TAG,"source: " + sourceFile.getAbsolutePath());
            Log.e(TAG,"target: " +  destinationFile.getAbsolutePath());
            return false;
        }
    }

    private static final String TAG = "FILE_MANAGER";

}
