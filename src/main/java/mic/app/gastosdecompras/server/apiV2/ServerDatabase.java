/*
 * Sends the logged account's changes to the server through ServerConnection and writes the answers
 * into Room. Each accessor returns a fresh inner object whose methods pick a route, fill the body
 * and choose a reader: save and Sync send the highest local pks and read through readSaved, which
 * renumbers local rows before calling store, while the sub user and user requests call store
 * directly or read nothing. Fill and Read run on ServerConnection's single background thread, so
 * Room is queried and written there, and OnResult is called on the main thread. store and
 * removeMissing are also used by RequestUser at login.
 */
package mic.app.gastosdecompras.server.apiV2;

import android.content.Context;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityCategory;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.database.entity.EntityPreference;
import mic.app.gastosdecompras.database.entity.EntityProject;
import mic.app.gastosdecompras.database.entity.EntitySubUser;
import mic.app.gastosdecompras.database.entity.EntitySubscription;
import mic.app.gastosdecompras.database.entity.EntityUser;
import mic.app.gastosdecompras.utils.Utilities;

/**
 * The app's requests to its server for the logged account. A request that succeeds writes what the
 * server answered into Room (upsert, so no delete cascades); one that fails calls back with the
 * server's message or the connection error and writes nothing.
 */
public class ServerDatabase {

    private static final String TAG = "SERVER_DATABASE";
    /** The tables whose local pk the server may change, with their pk column. */
    private static final String[][] PK_COLUMNS = {
            {"projects", "pk_project"}, {"categories", "pk_category"}, {"movements", "pk_movement"}};

    /**
     * A failure comes with changed false and the error text; a success carries an empty message.
     */
    public interface OnResult {
        void onResult(boolean success, boolean changed, String message);
    }

    private final Context context;
    private final Room room;
    private final ServerConnection connection;

    public ServerDatabase(Context context) {
        this.context = context;
        this.room = Room.Companion.database(context);
        this.connection = new ServerConnection(context);
    }

    /**
     * Each accessor builds a new inner object; a Sync object keeps the pending rows of its latest
     * requestSyncChanges in its fields.
     */
    public Sync sync() {
        return new Sync();
    }

    public Movement movement() {
        return new Movement();
    }

    public Project project() {
        return new Project();
    }

    public SubUser subUser() {
        return new SubUser();
    }

    public User user() {
        return new User();
    }

    public class Sync {

        /**
         * Filled by fillChanges before sending and read by readSync after the answer, so readSync
         * deletes and counts exactly the rows that were sent.
         */
        private List<EntityProject> projects;
        private List<EntityCategory> categories;
        private List<EntityMovement> movements;

        /**
         * Sends the pending rows (local_update 1 or local_delete 1), then takes in everything the server
         * holds for the session's subscription and removes the synced rows it no longer has.
         */
        public void requestSyncChanges(OnResult onResult) {
            Log.i(TAG, "requestSyncChanges()");
            // fillChanges, the post and readSync run as one task; if the post fails readSync never
            // runs, so locally deleted movements stay in Room and are sent again on the next sync.
            connection.post("sync", this::fillChanges, this::readSync, onResult);
        }

        private void fillChanges(JSONObject body) throws JSONException {
            projects = room.DaoProject().getPending();
            categories = room.DaoCategory().getPending();
            movements = room.DaoMovement().getPending();
            JSONArray sentProjects = new JSONArray();
            for (EntityProject project : projects) {
                JSONObject row = project.json(true);
                // A locally deleted project still goes as a full row, with deleted 1 as
                // Project.requestDelete sends it.
                if (project.getLocalDeleted() == 1) {
                    row.put("deleted", 1);
                }
                sentProjects.put(row);
            }
            JSONArray sentCategories = new JSONArray();
            for (EntityCategory category : categories) {
                sentCategories.put(category.json(true));
            }
            JSONArray sentMovements = new JSONArray();
            JSONArray deletedMovements = new JSONArray();
            // Deleted movements go only as pks, the rest as rows. Example: pending movement 7 with
            // local_deleted 1 and movement 9 give movements [row 9] and deleted_movements [7].
            for (EntityMovement movement : movements) {
                if (movement.getLocalDeleted() == 1) {
                    deletedMovements.put(movement.getPkMovement());
                } else {
                    sentMovements.put(movement.json(true));
                }
            }
            body.put("projects", sentProjects)
                    .put("categories", sentCategories)
                    .put("movements", sentMovements)
                    .put("deleted_movements", deletedMovements)
                    .put("max_pk", maxPks());
        }

        private boolean readSync(JSONObject answer) throws JSONException {
            // Deleted movements leave Room only once the server accepted the request.
            for (EntityMovement movement : movements) {
                if (movement.getLocalDeleted() == 1) {
                    room.DaoMovement().delete(movement);
                }
            }
            // readSaved renumbers and upserts the returned rows; removeMissing then drops synced
            // rows the server no longer holds for the session's subscription.
            boolean changed = readSaved(answer);
            changed |= removeMissing(answer, new Utilities(context).getFkSubscription());
            // Anything sent counts as a change even when the answer matched Room: one pending
            // category and an identical answer still give true.
            return changed || !projects.isEmpty() || !categories.isEmpty() || !movements.isEmpty();
        }
    }

    public class Movement {

        /**
         * Insert and update share the movement/save route and readSaved; they differ only in the
         * flag passed to json, as in Project.
         */
        public void requestInsert(EntityMovement movement, OnResult onResult) {
            Log.i(TAG, "movement().requestInsert()");
            save("movement/save", "movement", movement.json(false), onResult);
        }

        public void requestUpdate(EntityMovement movement, OnResult onResult) {
            Log.i(TAG, "movement().requestUpdate()");
            save("movement/save", "movement", movement.json(true), onResult);
        }

        public void requestDelete(EntityMovement movement, OnResult onResult) {
            Log.i(TAG, "movement().requestDelete()");
            // The local row is deleted only inside the Read step, after the server answered
            // without error; true reports the change.
            connection.post("movement/delete", body -> body.put("pk_movement", movement.getPkMovement()),
                    answer -> deleteMovement(movement), onResult);
        }

        private boolean deleteMovement(EntityMovement movement) {
            room.DaoMovement().delete(movement);
            return true;
        }
    }

    public class Project {

        public void requestInsert(EntityProject project, OnResult onResult) {
            Log.i(TAG, "project().requestInsert()");
            save("project/save", "project", project.json(false), onResult);
        }

        public void requestUpdate(EntityProject project, OnResult onResult) {
            Log.i(TAG, "project().requestUpdate()");
            save("project/save", "project", project.json(true), onResult);
        }

        /** Projects are kept flagged deleted. */
        public void requestDelete(EntityProject project, OnResult onResult) {
            Log.i(TAG, "project().requestDelete()");
            // Set on the caller's object before posting, so that object shows deleted 1 whatever
            // the request's outcome; Room gets the server's copy through readSaved.
            project.setDeleted(1);
            save("project/save", "project", project.json(true), onResult);
        }
    }

    public class SubUser {

        /** The server refuses a 6th sub user and an email in use; it points the preference at the new sub user. */
        public void requestInsert(EntitySubUser subUser, EntityPreference preference, OnResult onResult) {
            Log.i(TAG, "subUser().requestInsert()");
            // The answer goes through store, so whichever of its keys store knows are upserted;
            // unlike save, no pk renumbering is done.
            connection.post("sub_user/insert",
                    body -> body.put("sub_user", subUser.json(false)).put("preference", preference.json(false)),
                    ServerDatabase.this::store, onResult);
        }

        /** Email, name, permissions and the deleted flag (0 restores the sub user). */
        public void requestUpdate(EntitySubUser subUser, OnResult onResult) {
            Log.i(TAG, "subUser().requestUpdate()");
            connection.post("sub_user/update", body -> body.put("sub_user", subUser.json(true)),
                    ServerDatabase.this::store, onResult);
        }

        public void requestDisable(EntitySubUser subUser, OnResult onResult) {
            Log.i(TAG, "subUser().requestDisable()");
            connection.post("sub_user/disable", body -> body.put("sub_user", subUser.json(true)),
                    ServerDatabase.this::store, onResult);
        }

        /** The logged sub user's password. */
        public void requestChangePassword(String password, OnResult onResult) {
            Log.i(TAG, "subUser().requestChangePassword()");
            connection.post("sub_user/change_password", body -> body.put("password", password),
                    ServerDatabase.this::store, onResult);
        }
    }

    public class User {

        /** Saves the logged owner's name and email. */
        public void requestUpdate(EntityUser user, OnResult onResult) {
            Log.i(TAG, "user().requestUpdate()");
            connection.post("user/update", body -> body.put("user", user.json(true)),
                    ServerDatabase.this::store, onResult);
        }

        /** Disables the logged owner's account. */
        public void requestDisable(OnResult onResult) {
            Log.i(TAG, "user().requestDisable()");
            // The body holds only the session keys ServerConnection adds; nothing local is
            // written.
            connection.post("user/disable", body -> { }, answer -> false, onResult);
        }

        /** Checks the logged user's password, an owner's or a sub user's. */
        public void verifyPassword(String password, OnResult onResult) {
            Log.i(TAG, "user().verifyPassword()");
            // Nothing is stored: the check's outcome is only the success flag and the server's
            // message.
            connection.post("user/verify_password", body -> body.put("password", password),
                    answer -> false, onResult);
        }

        /** The logged owner's password. */
        public void requestChangePassword(String password, OnResult onResult) {
            Log.i(TAG, "user().requestChangePassword()");
            connection.post("user/change_password", body -> body.put("password", password),
                    ServerDatabase.this::store, onResult);
        }
    }

    /**
     * readSaved needs an ids object in the answer; without it getJSONObject throws and the request
     * fails before anything is stored.
     */
    private void save(String route, String key, JSONObject row, OnResult onResult) {
        connection.post(route, body -> body.put(key, row).put("max_pk", maxPks()), this::readSaved, onResult);
    }

    /** The highest local pks: the server gives new rows pks above them, so they never meet a local row. */
    private JSONObject maxPks() throws JSONException {
        // Reads every row of each table to take its max; an empty table gives 0. Example: projects
        // with pks 3 and 12 send projects 12. Runs in the Fill step, so on the background thread.
        return new JSONObject()
                .put("projects", room.DaoProject().getAll().stream().mapToInt(EntityProject::getPkProject).max().orElse(0))
                .put("categories", room.DaoCategory().getAll().stream().mapToInt(EntityCategory::getPkCategory).max().orElse(0))
                .put("movements", room.DaoMovement().getAll().stream().mapToInt(EntityMovement::getPkMovement).max().orElse(0));
    }

    /** Gives local rows the pks the server chose ("ids"; ON UPDATE CASCADE moves the children), then stores the rows. */
    private boolean readSaved(JSONObject answer) throws JSONException {
        SupportSQLiteDatabase database = room.getOpenHelper().getWritableDatabase();
        JSONObject ids = answer.getJSONObject("ids");
        for (String[] table : PK_COLUMNS) {
            JSONObject pks = ids.optJSONObject(table[0]);
            if (pks == null) {
                continue;
            }
            // Each key is an old local pk as a string and its value the server's pk. Example: ids
            // {"movements": {"5": 41}} turns movement 5 into 41, so store's upsert of row 41
            // updates it instead of adding a second copy; a table absent from ids is skipped.
            Iterator<String> olds = pks.keys();
            while (olds.hasNext()) {
                String old = olds.next();
                database.execSQL("UPDATE " + table[0] + " SET " + table[1] + " = ? WHERE " + table[1] + " = ?",
                        new Object[]{pks.getInt(old), Integer.parseInt(old)});
            }
        }
        return store(answer);
    }

    /**
     * Upserts the rows of the answer in foreign key order: "user", "subscription", then the arrays
     * "sub_users", "preferences", "projects", "categories", "movements". A project keeps its local
     * selection. Tells whether any row was new or different.
     */
    boolean store(JSONObject data) throws JSONException {
        boolean changed = false;
        if (data.has("user")) {
            EntityUser user = new EntityUser(data.getJSONObject("user"));
            // Each local row is read before its upsert, since afterwards it would always match the
            // server's; a row missing from Room counts as a change.
            EntityUser local = room.DaoUser().get(user.getPkUser());
            changed = differs(local == null ? null : local.json(true), user.json(true));
            room.DaoUser().upsert(user);
        }
        if (data.has("subscription")) {
            EntitySubscription subscription = new EntitySubscription(data.getJSONObject("subscription"));
            EntitySubscription local = room.DaoSubscription().get(subscription.getPkSubscription());
            changed |= differs(local == null ? null : local.json(true), subscription.json(true));
            room.DaoSubscription().upsert(subscription);
        }
        // A missing array key yields no rows, so any of these sections can be absent from data.
        for (EntitySubUser subUser : rows(data, "sub_users", EntitySubUser::new)) {
            EntitySubUser local = room.DaoSubUser().get(subUser.getPkSubUser());
            changed |= differs(local == null ? null : local.json(true), subUser.json(true));
            room.DaoSubUser().upsert(subUser);
        }
        for (EntityPreference preference : rows(data, "preferences", EntityPreference::new)) {
            EntityPreference local = room.DaoPreference().getPk(preference.getPkPreference());
            changed |= differs(local == null ? null : local.json(true), preference.json(true));
            room.DaoPreference().upsert(preference);
        }
        for (EntityProject project : rows(data, "projects", EntityProject::new)) {
            EntityProject local = room.DaoProject().get(project.getPkProject());
            changed |= differs(local == null ? null : local.json(true), project.json(true));
            // The selection is copied after the comparison and only onto projects already in Room;
            // a new project keeps what its JSON constructor set.
            if (local != null) {
                project.setSelected(local.getSelected());
            }
            room.DaoProject().upsert(project);
        }
        for (EntityCategory category : rows(data, "categories", EntityCategory::new)) {
            EntityCategory local = room.DaoCategory().get(category.getPkCategory());
            changed |= differs(local == null ? null : local.json(true), category.json(true));
            room.DaoCategory().upsert(category);
        }
        for (EntityMovement movement : rows(data, "movements", EntityMovement::new)) {
            EntityMovement local = room.DaoMovement().get(movement.getPkMovement());
            changed |= differs(local == null ? null : local.json(true), movement.json(true));
            room.DaoMovement().upsert(movement);
        }
        return changed;
    }

    /**
     * Removes the subscription's rows that were synced before (server_date set) but are not in data,
     * which holds everything the server has for it. Tells whether any row was removed.
     */
    boolean removeMissing(JSONObject data, int fkSubscription) throws JSONException {
        boolean changed = false;
        // pks uses getJSONArray, so data must hold movements, categories, projects and sub_users,
        // even if empty; a missing one throws and the request ends as a failure.
        Set<Integer> held = pks(data, "movements", "pk_movement");
        for (EntityMovement movement : room.DaoMovement().getBySubscription(fkSubscription)) {
            // Rows with server_date null are kept whatever data holds. Example: held {4, 8}
            // deletes a synced movement 6 but keeps an unsynced movement 9 and movement 4.
            if (movement.getServerDate() != null && !held.contains(movement.getPkMovement())) {
                room.DaoMovement().delete(movement);
                changed = true;
            }
        }
        held = pks(data, "categories", "pk_category");
        // Categories and projects come from getAll and are filtered by fkSubscription here, where
        // movements and sub users are fetched by subscription.
        for (EntityCategory category : room.DaoCategory().getAll()) {
            if (category.getFkSubscription() == fkSubscription && category.getServerDate() != null
                    && !held.contains(category.getPkCategory())) {
                room.DaoCategory().delete(category);
                changed = true;
            }
        }
        held = pks(data, "projects", "pk_project");
        for (EntityProject project : room.DaoProject().getAll()) {
            if (project.getFkSubscription() == fkSubscription && project.getServerDate() != null
                    && !held.contains(project.getPkProject())) {
                room.DaoProject().delete(project);
                changed = true;
            }
        }
        held = pks(data, "sub_users", "pk_sub_user");
        for (EntitySubUser subUser : room.DaoSubUser().getBySubscription(fkSubscription)) {
            if (subUser.getServerDate() != null && !held.contains(subUser.getPkSubUser())) {
                room.DaoSubUser().delete(subUser);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Compares the JSON text of both sides, which come from the same json(true), so any differing
     * field counts; a null local means a new row.
     */
    private static boolean differs(JSONObject local, JSONObject server) {
        return local == null || !local.toString().equals(server.toString());
    }

    /**
     * optJSONArray gives null for a missing or non-array key, which yields an empty list rather
     * than an exception.
     */
    private static <E> List<E> rows(JSONObject data, String key, Function<JSONObject, E> make) throws JSONException {
        List<E> rows = new ArrayList<>();
        JSONArray array = data.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            rows.add(make.apply(array.getJSONObject(i)));
        }
        return rows;
    }

    /**
     * Collects the pk of every element; an element without pkKey throws.
     */
    private static Set<Integer> pks(JSONObject data, String key, String pkKey) throws JSONException {
        Set<Integer> pks = new HashSet<>();
        JSONArray array = data.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            pks.add(array.getJSONObject(i).getInt(pkKey));
        }
        return pks;
    }
}
