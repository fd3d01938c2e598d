/*
 * Stores the app's expense data in SQLite: projects, categories, movements (income and expense
 * entries), currencies, preferences, users, sub-users and subscriptions. Each table has an
 * autoincrement _id plus its own pk_* key, and that key is what rows are joined, synced and
 * remapped by. Server data is merged through the setDataServer* and keyed insert* methods, which
 * often move a locally created row (fk_subscription 0, or server_date ' ') to a fresh key before
 * writing the server row. The current subscription and user are read from Utilities on each call
 * rather than cached. Reads go through getCursor and the tolerant getInteger/getString/getDouble
 * helpers, and callers close the cursors they receive.
 */
package mic.app.gastosdecompras.files;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityCurrency;
import mic.app.gastosdecompras.json.Services;
import mic.app.gastosdecompras.models.ModelCategory;
import mic.app.gastosdecompras.models.ModelCurrencies;
import mic.app.gastosdecompras.models.ModelProjectSelector;
import mic.app.gastosdecompras.models.ModelSubuser;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.NetworkState;
import mic.app.gastosdecompras.utils.Utilities;

@SuppressWarnings({"unused", "deprecation"})
public class DatabaseV2 extends SQLiteOpenHelper {
    // Schema version handed to SQLiteOpenHelper. onUpgrade only re-runs onCreate, so raising this
    // number creates tables that are missing but never alters existing ones; extra columns are
    // added through verifyColumns.
    private static final int VERSION_DATABASE = 13;
    private static final String TAG = "DATABASE_V2";
    // The IF NOT EXISTS clause makes every create statement idempotent, which is what lets
    // onUpgrade simply call onCreate again without losing data.
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS ";
    // Opens the column list and declares _id. Each createTable* method appends the remaining
    // columns and the closing parenthesis, so the fragment must stay the first thing after the
    // table name.
    private static final String PRIMARY_KEY = " (_id INTEGER PRIMARY KEY AUTOINCREMENT,";
    // Filled by processCategoryDuplicateName with the pk_category values of rows that lost a name
    // clash, and deleted at the end of changeDataCategories. Nothing in this class clears the
    // list, so entries stay for the life of this instance and are deleted again on later calls.
    private final List<Integer> duplicateCategoryPks = new ArrayList<>();
    // Project counterpart of duplicateCategoryPks: filled by processProjectDuplicateName and
    // consumed by changeDataProjects, with the same lifetime.
    private final List<Integer> duplicateProjectPks = new ArrayList<>();
    private final Context context;
    private final Functions functions;
    private final SharedPreferences preferences;

    // Opens the SQLite file named "database" at VERSION_DATABASE. The SharedPreferences come from
    // Functions, and the login and subscription methods below write user identity into them.
    public DatabaseV2(Context context) {
        super(context, "database", null, VERSION_DATABASE);
        this.context = context;
        this.functions = new Functions(context);
        this.preferences = functions.getSharedPreferences();
    }

    // An empty defaultValue adds a bare column of the given type. Any other value appends " TEXT
    // DEFAULT '<value>'" after the type. SQLite errors, such as the column already existing, are
    // logged and swallowed, so calling this twice is harmless.
    private void addColumn(SQLiteDatabase db, String tableName, String columnName, String type, String defaultValue) {

        try {
            if (defaultValue.isEmpty()) {
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type);
            } else {
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type + " TEXT DEFAULT '" + defaultValue + "'");
            }
        } catch (IllegalStateException | SQLiteException e) {
            logMessage(e.getMessage());
        }
    }

    // The new currency key comes from getMaxPk, which is one more than the larger of
    // MAX(pk_currency) and MAX(_id). On an empty table both are 0, so the first currency gets
    // pk_currency 1.
    private void addCurrency(String isoCode, String symbol) {
        int max = getMaxPk("currencies", "pk_currency");
        ContentValues values = new ContentValues();
        values.put("pk_currency", max);
        values.put("iso_code", isoCode);
        values.put("symbol", symbol);
        insertValues("currencies", values);
    }

    // Comparator for a descending sort: the arguments to Double.compare are swapped, so amounts 20
    // and 50 sort as 50 then 20.
    private static int compareAmounts(ModelCategory o1, ModelCategory o2) {
        double amount1 = o1.getAmount();
        double amount2 = o2.getAmount();
        return Double.compare(amount2, amount1);
    }

    // Moves the categories of subscription pkSubOld into the current subscription. The outer query
    // yields one row per distinct name found in either subscription, and the inner query counts
    // that name across both. A single row re-tags the old subscription's rows; a clash hands off
    // to processCategoryDuplicateName. For example, "Food" under old 0 and under current 5 gives a
    // count of 2, so it is treated as a duplicate.
    private void changeDataCategories(int pkSubOld) {

        Log.i(TAG, "changeDataCategory()");
        SQLiteDatabase db = getWritableDatabase();
        String orFkSubscription = " OR fk_subscription = ";
        Cursor cursor = getCursor("SELECT * FROM categories WHERE fk_subscription = " + pkSubOld + orFkSubscription + getFkSubscription() + " GROUP BY category_name");

        while (cursor.moveToNext()) {
            String name = getString(cursor, "category_name");
            Cursor cursorCategory = getCursor("SELECT * FROM categories WHERE category_name = ? AND (fk_subscription = " + getFkSubscription() + orFkSubscription + pkSubOld + ")", name);
            cursorCategory.moveToFirst();
            // With a count of 1 the UPDATE re-tags every row of pkSubOld, not just this name, so
            // later loop iterations find those rows already moved.
            if (cursorCategory.getCount() == 1) {
                db.execSQL("UPDATE categories SET fk_subscription = " + getFkSubscription() + " WHERE fk_subscription = " + pkSubOld);
            } else if (cursorCategory.getCount() >= 2) {
                processCategoryDuplicateName(db, name);
            }
            cursorCategory.close();
        }
        // Queued duplicates are deleted only after the scan finishes, so the rows being iterated
        // are not removed mid-loop. Their movements were already repointed to the surviving
        // category.
        if (duplicateCategoryPks.size() > 0) {
            for (int pkCategory : duplicateCategoryPks) {
                db.delete("categories", "pk_category =  " + pkCategory, null);
            }
        }

        cursor.close();
    }

    // Reassigns movements owned by pkUserOld. The default statement writes the fk_user and
    // sub-user key from Utilities. When Utilities reports a positive pk user (an owner login),
    // only fk_user is rewritten, to that pk user, and fk_sub_user is left as it was.
    private void changeDataMovements(int pkUserOld) {
        Log.i(TAG, "changeMovements()");
        SQLiteDatabase db = getWritableDatabase();
        Utilities util = new Utilities(context);
        // The sub-user variant also stamps fk_sub_user, so movements created before login become
        // attributed to the logged-in sub-user.
        String sql = "UPDATE movements SET fk_user = " + util.getFkUser() + ", fk_sub_user = " + util.getPkSubUser() + " WHERE fk_user = " + pkUserOld;
        if (util.getPkUser() > 0) {
            sql = "UPDATE movements SET fk_user = " + util.getPkUser() + " WHERE fk_user = " + pkUserOld;
        }
        db.execSQL(sql);
    }

    // Same merge as changeDataCategories, applied to projects by project_name. A single match
    // re-tags all of pkSubOld's projects. Clashes go to processProjectDuplicateName, and the
    // queued keys are deleted after the loop.
    private void changeDataProjects(int pkSubOld) {
        Log.i(TAG, "changeDataProjects()");
        SQLiteDatabase db = getWritableDatabase();
        String orFkSubscription = " OR fk_subscription = ";
        Cursor cursor = getCursor("SELECT * FROM projects WHERE fk_subscription = " + pkSubOld + orFkSubscription + getFkSubscription() + " GROUP BY project_name");
        while (cursor.moveToNext()) {
            String name = getString(cursor, "project_name");
            Cursor cursorProject = getCursor("SELECT * FROM projects WHERE project_name = ? AND (fk_subscription = " + getFkSubscription() + orFkSubscription + pkSubOld + ")", name);
            cursorProject.moveToFirst();
            if (cursorProject.getCount() == 1) {
                db.execSQL("UPDATE projects SET fk_subscription = " + getFkSubscription() + " WHERE fk_subscription = " + pkSubOld);
            } else if (cursorProject.getCount() >= 2) {
                processProjectDuplicateName(db, name);
            }
            cursorProject.close();
        }
        if (duplicateProjectPks.size() > 0) {
            for (int pkProject : duplicateProjectPks) {
                db.delete("projects", "pk_project =  " + pkProject, null);
            }
        }

        cursor.close();
    }

    // Categories are soft-deleted through the deleted flag. server_date holds ' ' until the row
    // has been synced, and the duplicate-resolution and cleanServerDate logic rely on that value.
    private void createTableCategories(SQLiteDatabase db) {
        Log.i(TAG, "createTableCategories()");
        db.execSQL(CREATE + "categories " + PRIMARY_KEY + " pk_category INT, category_name TEXT, sign TEXT, server_date TEXT, deleted INT, fk_subscription INT, local_update INT)");
    }

    // Besides the raw date and time, each movement stores day, week, fortnight, month and year
    // derived by Functions for grouping. date_idx acts as a natural key that insertMovement and
    // setDataServerMovement match on.
    private void createTableMovements(SQLiteDatabase db) {
        Log.i(TAG, "createTableMovements()");

        db.execSQL(CREATE + "movements " + PRIMARY_KEY + "pk_movement INT, amount REAL,  sign TEXT, detail TEXT, date_idx TEXT, date TEXT, time TEXT, day TEXT, week TEXT, fortnight TEXT, month TEXT, year TEXT, fk_project INT, fk_category INT, fk_user INT, fk_sub_user INT, server_date TEXT, local_update INT, local_delete INT)");
    }

    // The selected column marks the active project; setSelectedProject keeps at most one row set
    // to 1 across the table.
    private void createTableProjects(SQLiteDatabase db) {
        Log.i(TAG, "createTableProjects()");

        db.execSQL(CREATE + "projects " + PRIMARY_KEY + "pk_project INT, project_name TEXT, initial_balance REAL, server_date TEXT, deleted INT, selected INT, fk_subscription INT, local_update INT)");
    }

    // The guard reduces to pkSubscription != 0 || cleanServer: a real subscription is always
    // cleared, while subscription 0 (local data) is cleared only when cleanServer is true.
    private void deleteTableCategoriesSubscription(SQLiteDatabase db, int pkSubscription, boolean cleanServer) {
        if (pkSubscription != 0 || (pkSubscription == 0 && cleanServer)) {
            db.execSQL("DELETE FROM categories WHERE fk_subscription = " + pkSubscription);
        }
    }

    // Movements have no subscription column, so they are removed through the projects of the
    // subscription. This must run before deleteTableProjectSubscription, otherwise those projects
    // are gone and their movements can no longer be found.
    private void deleteTableMovementsSubscription(SQLiteDatabase db, int fk_subscription_user, boolean cleanServer) {
        if (fk_subscription_user != 0 || (fk_subscription_user == 0 && cleanServer)) {
            Cursor cursorPk_project = getCursor("SELECT * FROM projects WHERE fk_subscription = " + fk_subscription_user);
            while (cursorPk_project.moveToNext()) {
                db.execSQL("DELETE FROM movements WHERE fk_project = " + getInteger(cursorPk_project, "pk_project"));
            }
            cursorPk_project.close();
        }
    }

    private void deleteTableProjectSubscription(SQLiteDatabase db, int pkSubscription, boolean cleanServer) {
        if (pkSubscription != 0 || (pkSubscription == 0 && cleanServer)) {

            db.execSQL("DELETE FROM projects WHERE fk_subscription= " + pkSubscription);
        }
    }

    private void deleteTableSubUsersSubscription(SQLiteDatabase db, int pkSubscription, boolean cleanServer) {
        if (pkSubscription != 0 || (pkSubscription == 0 && cleanServer)) {

            db.execSQL("Delete FROM sub_users WHERE fk_subscription= " + pkSubscription);
        }
    }

    // Finds the owning user through the subscription row's fk_user, so it has to run before that
    // subscription row is deleted.
    private void deleteTableUsersSubscription(SQLiteDatabase db, int pkSubscription, boolean cleanServer) {
        if (pkSubscription != 0 || (pkSubscription == 0 && cleanServer)) {

            String sql = "SELECT * FROM subscriptions" + " WHERE pk_subscription=" + pkSubscription;
            Cursor cursorSu = getCursor(sql);
            if (cursorSu.moveToFirst()) {

                db.execSQL("DELETE FROM users WHERE pk_user=" + getInteger(cursorSu, "fk_user"));
            }
            cursorSu.close();
        }
    }

    // Runs a raw statement on the writable database. The log text is the same whatever SQL is
    // passed.
    private void executeQuery(String sql) {
        Log.i(TAG, "cleanServerDateCategories()");

        getWritableDatabase().execSQL(sql);
    }

    // Email and password are bound as arguments; only the table name is concatenated. The caller
    // owns and closes the returned cursor.
    private Cursor getCursorLogin(String table, String email, String password) {
        return getWritableDatabase().rawQuery("SELECT * FROM " + table + " WHERE email = ? AND password = ?", new String[]{email, password});

    }

    // Returns the cursor already moved to its first row. If no subscription matches, the cursor is
    // empty and callers must check before reading from it; the caller also closes it.
    private Cursor getCursorSubscription(int pkSubscriptionUser) {
        Log.i(TAG, "getSubscription()");
        String sql = "SELECT * from subscriptions" + "  WHERE pk_subscription = " + pkSubscriptionUser;
        Cursor cursor = getCursor(sql);
        cursor.moveToFirst();
        return cursor;
    }

    // Read from Utilities on every call, so a login or subscription change takes effect on the
    // next query without rebuilding this helper.
    private int getFkSubscription() {
        return new Utilities(context).getFkSubscription();
    }

    // Takes whichever is higher, the business key or _id, plus one. Example: MAX(pk_category)=7
    // and MAX(_id)=9 gives max=8 and max2=10, so the new key is 10.
    private int getMaxPk(String table, String pkTable) {
        int max = getMax(table, pkTable) + 1;
        int max2 = getMax(table, "_id") + 1;
        return Math.max(max2, max);
    }

    // Builds the per-category report query for one project and sign. Result columns are 0 name, 1
    // movement count, 2 summed amount and 3 sign, and getListReport reads them by these indexes.
    // Soft-deleted categories and locally deleted movements are excluded.
    private String getSQL(int pk_project, String sign) {

        return "SELECT c.category_name, count(m.fk_category), sum(m.amount), c.sign FROM movements m, categories c WHERE c.pk_category=m.fk_category and m.fk_project=" + pk_project + " and m.sign='" + sign + "' AND c.deleted=0 AND m.local_delete=0 GROUP BY m.fk_category ORDER BY c.category_name ASC";
    }

    // Seeds categories from the income and expense string arrays. Going through insertCategory
    // means a soft-deleted category with the same name and sign is revived instead of duplicated.
    private void insertDefaultCategories() {

        String[] incomeCategories = context.getResources().getStringArray(R.array.categories_income);
        for (String categoryName : incomeCategories) {
            insertCategory(categoryName, "+");
        }
        String[] expenseCategories = context.getResources().getStringArray(R.array.categories_expense);
        for (String categoryName : expenseCategories) {
            insertCategory(categoryName, "-");
        }
    }

    // Copies every currency from Room.Companion.getCurrencies() into the local table, each with
    // the next free key from getMaxPk.
    private void insertDefaultCurrencies() {

        for (EntityCurrency currency : Room.Companion.getCurrencies()) {
            addCurrency(currency.getIsoCode(), currency.getSymbol());
        }
    }

    // All inserts in this class funnel through here. Exceptions are logged and not rethrown, and
    // the row id returned by insert is not used.
    private void insertValues(String table, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.insert(table, null, values);
        } catch (SQLiteException e) {
            logMessage(e.getMessage());
        }
    }

    // Checks for a column by reading the column list of SELECT * on the table. Any error, such as
    // a missing table, counts as "column does not exist".
    private boolean isColumnNotExist(SQLiteDatabase db, String table_name, String column_name) {
        int columnPosition;
        try {

            @SuppressLint("Recycle") Cursor cursor = db.rawQuery("SELECT * FROM " + table_name, null);
            columnPosition = cursor.getColumnIndex(column_name);
            cursor.close();
        } catch (Exception e) {
            Log.i(TAG, "error: " + e.getMessage());
            return true;
        }

        return columnPosition == -1;
    }

    // Logs at error level; a RuntimeException from logging is caught, so logging never breaks a
    // database operation.
    private void logMessage(String logMessage) {
        try {
            Log.e(TAG, logMessage);
        } catch (RuntimeException e) {
            Log.i(TAG, "RuntimeException");
        }
    }

    // Resolves a name that exists more than once after a subscription merge. If a row with
    // fk_subscription 0 has the name, that row is queued for deletion and its movements are
    // repointed to the current subscription's row. Otherwise, when the current subscription holds
    // two or more rows with the name, the unsynced one (server_date ' ') is queued and its
    // movements move to a synced row.
    private void processCategoryDuplicateName(SQLiteDatabase db, String name) {
        Log.i(TAG, "processCategoryDuplicateName()");
        Cursor cursorCategory;
        int fk_subscription = getFkSubscription();
        Cursor cursor = getCursor("SELECT * FROM categories WHERE fk_subscription = 0 AND category_name = ?", name);
        if (cursor.moveToFirst()) {
            int category = getInteger(cursor, "pk_category");
            // Queued here and deleted later by changeDataCategories, after the movements below
            // have been repointed.
            duplicateCategoryPks.add(category);

            String sql = "SELECT * FROM categories WHERE fk_subscription = " + fk_subscription + " AND category_name = ?";
            cursorCategory = getCursor(sql, name);
            if (cursorCategory.moveToFirst()) {
                // Repoints movements before the old category disappears, so the report joins on
                // pk_category keep finding them.
                db.execSQL("UPDATE movements SET fk_category = " + getInteger(cursorCategory, "pk_category") + " WHERE fk_category = " + category);
            }
        } else {
            String sql = "SELECT * FROM categories WHERE fk_subscription = " + fk_subscription + " AND category_name = ?";
            cursorCategory = getCursor(sql, name);
            // Without a subscription-0 row, two or more current rows with the name mean a local
            // copy clashes with a synced one.
            if (cursorCategory.moveToFirst() && cursorCategory.getCount() >= 2) {
                String sql2 = "SELECT pk_category FROM categories WHERE server_date = ' ' AND fk_subscription = " + fk_subscription + " AND category_name = ?";
                Cursor cursorCategoryUpdate = getCursor(sql2, name);
                if (cursorCategoryUpdate.moveToFirst()) {
                    // Only pk_category is selected, so column 0 is that key.
                    int valueVirtual = cursorCategoryUpdate.getInt(0);
                    duplicateCategoryPks.add(valueVirtual);
                    String sql3 = "SELECT * FROM categories WHERE fk_subscription = " + fk_subscription + " AND category_name = ? AND server_date != ' '";
                    Cursor cursorCategoryNew = getCursor(sql3, name);
                    if (cursorCategoryNew.moveToFirst()) {
                        // Moves movements from the unsynced copy to the synced row, which keeps
                        // its server key.
                        db.execSQL("UPDATE movements SET fk_category = " + getInteger(cursorCategoryNew, "pk_category") + " WHERE fk_category = " + valueVirtual);
                    }
                }
            }
        }
        cursorCategory.close();
    }

    // Project version of processCategoryDuplicateName with the same two cases: a subscription-0
    // project is dropped in favour of the current one, otherwise an unsynced duplicate is dropped
    // in favour of a synced one. Movements are repointed by fk_project and the losing keys go to
    // duplicateProjectPks.
    private void processProjectDuplicateName(SQLiteDatabase db, String name) {
        Log.i(TAG, "processProjectDuplicateName()");

        int fk_subscription = getFkSubscription();
        Cursor cursor = getCursor("SELECT * FROM projects WHERE fk_subscription = 0 AND project_name = ?", name);
        Cursor cursorProject;
        if (cursor.moveToFirst()) {
            int project = getInteger(cursor, "pk_project");
            duplicateProjectPks.add(project);
            String sql = "SELECT * FROM projects WHERE fk_subscription = " + fk_subscription + " AND project_name = ?";
            cursorProject = getCursor(sql, name);
            if (cursorProject.moveToFirst()) {
                db.execSQL("UPDATE movements SET fk_project = " + getInteger(cursorProject, "pk_project") + " WHERE fk_project = " + project);
            }
        } else {
            String sql = "SELECT * FROM projects WHERE fk_subscription = " + fk_subscription + " AND project_name = ?";
            cursorProject = getCursor(sql, name);
            if (cursorProject.moveToFirst() && cursorProject.getCount() >= 2) {
                String sql2 = "SELECT pk_project FROM projects WHERE server_date = ' ' AND fk_subscription = " + fk_subscription + " AND project_name = ?";
                Cursor cursorProjectUpdate = getCursor(sql2, name);
                if (cursorProjectUpdate.moveToFirst()) {
                    int valueVirtual = cursorProjectUpdate.getInt(0);
                    duplicateProjectPks.add(valueVirtual);
                    String sql3 = "SELECT * FROM projects WHERE fk_subscription = " + fk_subscription + " AND project_name = ? AND server_date != ' '";
                    Cursor cursorProjectNew = getCursor(sql3, name);
                    if (cursorProjectNew.moveToFirst()) {
                        db.execSQL("UPDATE movements SET fk_project = " + getInteger(cursorProjectNew, "pk_project") + " WHERE fk_project = " + valueVirtual);
                    }
                }
            }
        }
        cursorProject.close();
    }

    // Renames a column in place. Errors, such as the column being missing, are logged and
    // swallowed like in addColumn.
    private void renameColumn(SQLiteDatabase db, String tableName, String columnName, String newColumnName) {
        String sql = "ALTER TABLE " + tableName + " RENAME COLUMN " + columnName + " TO " + newColumnName;
        try {
            db.execSQL(sql);
        } catch (IllegalStateException | SQLiteException e) {
            logMessage(e.getMessage());
        }
    }

    // Counts non-null pk_project across all subscriptions. Only when exactly one project exists is
    // it selected. During insertDefaultProjects this selects "project 1" after the first insert
    // and leaves the selection alone once the count reaches 2 or 3.
    private void selectDefaultProject() {
        int countProjects = getCount("projects", "pk_project");
        if (countProjects == 1) {
            setSelectedProject(getMax("projects", "pk_project"));
        }
    }

    // Updates the subscription row whose pk_subscription matches with the given values.
    private void setFinishSubscription(int pkSubscription, ContentValues values) {
        String where = "pk_subscription = " + pkSubscription;
        updateValues("subscriptions", values, where);
    }

    // Writes one integer column. The varargs are passed on as bind arguments for any ? in where.
    private void updateColumnInteger(String table, String column, int value, String where, String... args) {

        ContentValues values = new ContentValues();
        values.put(column, value);
        updateValues(table, values, where, args);
    }

    // Always writes the server_date column; the second parameter is the value stored there.
    private void updateColumnString(String table, String serverDate, String where) {
        ContentValues values = new ContentValues();
        values.put("server_date", serverDate);
        updateValues(table, values, where);
    }

    // All ContentValues updates funnel through here. SQLite errors are logged and not rethrown, so
    // callers cannot tell whether a row changed.
    private void updateValues(String table, ContentValues values, String where, String... args) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.update(table, values, where, args);
        } catch (SQLiteException e) {
            logMessage(e.getMessage());
        }
    }

    // Clears the selected flag on every project in every subscription, then tries to mark the
    // project with the smallest key in fk_subscription as selected.
    private void validationProjectSelected(int fk_subscription) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE projects SET selected=0 WHERE selected = 1");

        Cursor cursor = db.rawQuery("SELECT MIN(pk_project) FROM projects WHERE fk_subscription = " + fk_subscription, null);
        if (cursor.moveToFirst()) {
            db.execSQL("UPDATE projects SET selected = 1 WHERE pk_project = " + getInteger(cursor, "pk_project"));
        }
        cursor.close();
    }

    // Applies a server category. If pkCategory already exists locally, a subscription-0 holder of
    // that key is moved to the current MAX(pk_category), and the server values are then written to
    // rows with pkCategory. If the key is unknown, the current subscription's row with the same
    // name is overwritten with the server values, including the key, and its movements follow.
    private void validationSetDataServerCategory(int pkCategory, String categoryName, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = getCursor("SELECT * FROM categories WHERE pk_category = " + pkCategory);
        Cursor cursorCategory;
        if (cursor.moveToFirst()) {
            // Closed early because the variable is not reused and cursorCategory is the cursor
            // closed at the end.
            cursor.close();
            cursorCategory = getCursor("SELECT * FROM categories WHERE pk_category = " + pkCategory + " AND fk_subscription = 0");
            if (cursorCategory.moveToFirst()) {
                db.execSQL("UPDATE categories SET pk_category = " + getMax("categories", "pk_category") + " WHERE pk_category = " + pkCategory + " AND fk_subscription = 0");
            }
            updateValues("categories", values, "pk_category = " + pkCategory);
        } else {
            String sql = "SELECT * FROM categories WHERE category_name = ? AND fk_subscription = " + getFkSubscription();
            cursorCategory = getCursor(sql, categoryName);
            if (cursorCategory.moveToFirst()) {
                updateValues("categories", values, "category_name = ?", categoryName);
                // The old local key was read into cursorCategory before the update above changed
                // it, so movements can still be moved from the old key to the server key.
                db.execSQL("UPDATE movements SET fk_category = " + pkCategory + " WHERE fk_category = " + getInteger(cursorCategory, "pk_category"));
            }
        }
        cursorCategory.close();
    }

    // Project counterpart of validationSetDataServerCategory. An existing key has its
    // subscription-0 holder moved to the current MAX(pk_project) before the server values are
    // written. An unknown key is matched by name; unlike the category version, the name update
    // here is also limited to the current subscription.
    private void validationSetDataServerProject(int pkProject, String projectName, ContentValues values) {
        Log.i(TAG, "validationSetDataServerProject()");

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = getCursor("SELECT * FROM projects WHERE pk_project = " + pkProject);
        Cursor cursorProject;
        if (cursor.moveToFirst()) {
            cursor.close();
            cursorProject = getCursor("SELECT * FROM projects WHERE pk_project = " + pkProject + " AND fk_subscription = 0");
            if (cursorProject.moveToFirst()) {
                db.execSQL("UPDATE projects SET pk_project =" + getMax("projects", "pk_project") + " WHERE pk_project = " + pkProject + " AND fk_subscription = 0");
            }
            updateValues("projects", values, "pk_project = " + pkProject);
        } else {

            String sql = "SELECT * FROM projects WHERE project_name = ? AND fk_subscription = " + getFkSubscription();
            cursorProject = getCursor(sql, projectName);
            if (cursorProject.moveToFirst()) {
                updateValues("projects", values, "project_name = ? AND fk_subscription = " + getFkSubscription(), projectName);
                // Uses the local pk_project read before the update, so movements move from the old
                // local key to the server key.
                String sql2 = "UPDATE movements SET fk_project = " + pkProject + " WHERE fk_project = " + getInteger(cursorProject, "pk_project");
                db.execSQL(sql2);
            }
        }
        cursorProject.close();
    }

    // Records an owner login in SharedPreferences (pk_user, email, owner=1). onFinish is called
    // with true only when a subscription row exists for this user; otherwise no callback is made.
    private void verifyLoginLocalUser(int pkUser, String email, OnFinish onFinish) {
        Log.i(TAG, "verifyLoginLocalUser()");
        preferences.edit().putInt("pk_user", pkUser).apply();
        preferences.edit().putString("email", email).apply();
        preferences.edit().putInt("owner", 1).apply();
        Cursor cursorSubscription = getCursorByPk(pkUser, "subscriptions", "fk_user");

        if (cursorSubscription.moveToFirst()) {
            Log.i(TAG, "se movio el primer cursor");

            onFinish.finished(true);
        }
        cursorSubscription.close();
    }

    // Matches on email alone, without a password, for the type 1 path of verifyLoginSubUser.
    private Cursor verifyLoginServiceUser(String email, String table) {

        return getWritableDatabase().rawQuery("SELECT * FROM " + table + " WHERE email = ?", new String[]{email});
    }

    // Type 1 matches the sub-user by email only; any other type also requires the password. A
    // sub-user flagged deleted gets a toast and false. An active one has its pk_sub_user, the
    // subscription owner's fk_user, the email and owner=0 stored in SharedPreferences, and true is
    // returned when its subscription row exists.
    private boolean verifyLoginSubUser(String email, String password, int type, OnFinish onFinish) {
        Cursor cursorSubuser;
        if (type == 1) {
            cursorSubuser = verifyLoginServiceUser(email, "sub_users");
        } else {
            cursorSubuser = getCursorLogin("sub_users", email, password);
        }
        if (cursorSubuser.moveToFirst()) {
            int deleted = getInteger(cursorSubuser, "deleted");
            if (deleted == 0) {
                int pk_subuser = getInteger(cursorSubuser, "pk_sub_user");
                int fk_subscription = getInteger(cursorSubuser, "fk_subscription");
                cursorSubuser.close();
                preferences.edit().putInt("pk_sub_user", pk_subuser).apply();
                Cursor cursorSubscription = getCursorSubscription(fk_subscription);
                // getCursorSubscription already moved to the first row, so fk_user is read before
                // the existence check below; the preferences are written even if that check then
                // fails.
                int fk_user = getInteger(cursorSubscription, "fk_user");
                preferences.edit().putInt("fk_user", fk_user).apply();
                preferences.edit().putString("email", email).apply();
                preferences.edit().putInt("owner", 0).apply();
                if (cursorSubscription.moveToFirst()) {
                    cursorSubscription.close();
                    return true;
                }
            } else {
                Toast.makeText(context, R.string.delete_subuser, Toast.LENGTH_SHORT).show();
            }
        }
        cursorSubuser.close();
        return false;
    }

    // Merges the local data (subscription 0, user 0) into the current subscription and user, then
    // reports success. Categories and projects are merged before movements so that their
    // repointing sees the original keys.
    public void changeSubscriptionData(OnFinish onFinish) {
        Log.i(TAG, "changeSubscriptionData()");

        changeDataCategories(0);
        changeDataProjects(0);
        changeDataMovements(0);
        onFinish.finished(true);
    }

    // Setting server_date back to ' ' marks rows as unsynced, which other methods treat as local
    // data. Categories and projects are selected by subscription, movements by owning user.
    public void cleanServerDate(int pkSubscription, int fk_user) {
        Log.i(TAG, "cleanServerDate()");
        String sql = "UPDATE categories SET server_date = ' ' WHERE fk_subscription = " + pkSubscription;
        executeQuery(sql);
        String sql2 = "UPDATE projects SET server_date = ' ' WHERE fk_subscription = " + pkSubscription;
        executeQuery(sql2);

        String sql3 = "UPDATE movements SET server_date = ' '" + " WHERE fk_user = " + fk_user;
        executeQuery(sql3);
    }

    // Removes every subscription not owned by pkUser.
    public void cleanTableSubscriptions(int pkUser) {
        String sql = "DELETE FROM subscriptions WHERE fk_user != " + pkUser;
        executeQuery(sql);
    }

    // Currencies keyed by pk_currency; users, sub-users and getListCurrencies reference them
    // through fk_currency.
    public void createTableCurrencies(SQLiteDatabase db) {
        Log.i(TAG, "createTableCurrencies()");
        db.execSQL(CREATE + " currencies " + PRIMARY_KEY + "pk_currency INT, iso_code TEXT, symbol TEXT)");
    }

    // One row per user or sub-user holding formatting choices. pk_preference is the key the server
    // sync methods match on.
    public void createTablePreferences(SQLiteDatabase db) {
        Log.i(TAG, "createTablePreferences()");
        db.execSQL(CREATE + " preferences " + PRIMARY_KEY + " pk_preference INT, fk_user INT, fk_sub_user INT, symbol_side INT, decimal_format INT, show_symbol INT, show_iso_code INT, decimal_number INT,date_format INT,time_format INT, server_date TEXT, local_update INT)");
    }

    // column_add, column_update and column_delete hold per-sub-user permission values, and deleted
    // is a soft-delete flag checked at login.
    public void createTableSubUsers(SQLiteDatabase db) {
        Log.i(TAG, "createTableSubUsers()");

        String columns = "pk_sub_user INT, email TEXT, password TEXT, name TEXT, deleted INT, column_add INT, column_update INT, column_delete INT ";
        db.execSQL(CREATE + " sub_users " + PRIMARY_KEY + columns + ", fk_subscription INT, server_date TEXT, fk_currency INT, local_update INT)");
    }

    // order_id and token are not part of this statement; verifyColumns adds them later.
    public void createTableSubscriptions(SQLiteDatabase db) {
        Log.i(TAG, "createTableSubscriptions()");

        db.execSQL(CREATE + " subscriptions " + PRIMARY_KEY + "pk_subscription INT ,fk_user INT, subscription_start TEXT, subscription_finish TEXT, type INT, finish INT, local_update INT)");
    }

    // Users are matched by pk_user or by email in the sync methods; fk_currency links to
    // currencies.
    public void createTableUsers(SQLiteDatabase db) {
        Log.i(TAG, "createTableUsers()");

        db.execSQL(CREATE + " users " + PRIMARY_KEY + "pk_user INT, email TEXT, name TEXT, password TEXT, license TEXT, country_code TEXT, city TEXT, server_date TEXT, fk_currency INT, local_update INT)");
    }

    // Hard delete of rows whose key column equals pk.
    public void delete(int pk, String table, String pkColumn) {
        Log.i(TAG, "delete()");
        getWritableDatabase().execSQL("DELETE FROM " + table + " where " + pkColumn + "=" + pk);
    }

    // Hard-deletes every movement of the pk user reported by Utilities.
    public void deleteAllMovements() {
        int fkUser = new Utilities(context).getPkUser();
        getWritableDatabase().execSQL("DELETE FROM movements WHERE fk_user=" + fkUser);
    }

    // Deletes the current subscription's data in dependency order: movements through their
    // projects, then projects and categories. Users, sub-users and the subscription row are
    // removed only when Utilities reports no logged-in session. onFinish is always called with
    // true.
    public void deleteDataSubscription(boolean cleanServer, OnFinish onFinish) {
        SQLiteDatabase db = getWritableDatabase();
        int fk_subscription = new Utilities(context).getFkSubscription();
        deleteTableMovementsSubscription(db, fk_subscription, cleanServer);
        deleteTableProjectSubscription(db, fk_subscription, cleanServer);
        deleteTableCategoriesSubscription(db, fk_subscription, cleanServer);
        if (!new Utilities(context).isLogged()) {
            deleteTableUsersSubscription(db, fk_subscription, cleanServer);
            deleteTableSubUsersSubscription(db, fk_subscription, cleanServer);
            delete(fk_subscription, "subscriptions", "pk_subscription");
        }
        onFinish.finished(true);
    }

    // The hard delete runs only while there is no subscription (getFkSubscription() == 0); with a
    // subscription the call changes nothing.
    public void deleteMovement(int pkMovement) {
        SQLiteDatabase db = getWritableDatabase();
        if (getFkSubscription() == 0) {
            db.execSQL("DELETE FROM movements WHERE pk_movement = " + pkMovement);
        }
    }

    // A project whose row has selected=1 is never deleted and false is returned. Any other key is
    // soft-deleted (deleted=1) and true is returned, even if no such project exists.
    public boolean deleteProjects(int pkProject) {
        Log.i(TAG, "deleteProjects()");
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = getCursor("SELECT pk_project FROM projects where pk_project=" + pkProject + " and selected=1");
        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) > 0) {
                cursor.close();
                return false;
            }
            cursor.close();
            return false;
        } else {
            db.execSQL("update projects set deleted=1 where pk_project=" + pkProject);
            return true;
        }
    }

    // Owners use their own pk_user and sub-users the owner's fk_user, so only that account's
    // pending local deletions are purged. The quoted number still matches the integer column
    // through SQLite type affinity.
    public void deleteWhereLocalDelete() {
        SQLiteDatabase db = getWritableDatabase();
        Utilities utilities = new Utilities(context);
        int fk_user = utilities.getOwner() == 1 ? utilities.getPkUser() : utilities.getFkUser();
        String sql = "DELETE FROM movements WHERE local_delete = 1 AND fk_user = " + "'" + fk_user + "'";
        db.execSQL(sql);
    }

    // The searched value is bound as an argument; table and column names are concatenated and must
    // come from code.
    public boolean existStringSubscription(String table, String column, String string, int fk_subscription) {

        Cursor cursor = getCursor("SELECT * FROM " + table + " WHERE " + column + " = ? AND fk_subscription = " + fk_subscription, string);
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    // Same check as existStringSubscription, restricted to categories of one sign so that an
    // income and an expense category may share a name.
    public boolean existStringSubscriptionCategories(String sign, String column, String string, int fk_subscription) {
        Log.i(TAG, "existStringSubscriptionCategories()");

        Cursor cursor = getCursor("SELECT * FROM categories WHERE " + column + " = ? AND fk_subscription = " + fk_subscription + " AND sign = '" + sign + "'", string);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    // Reads the current subscription through a second helper instance. A missing subscription row
    // counts as finished (true); otherwise the result is whether the finish column equals 1.
    public boolean finishSubscription() {
        boolean finish;
        DatabaseV2 databaseV2 = new DatabaseV2(context);
        Utilities utilities = new Utilities(context);
        int pkSubscription = utilities.getFkSubscription();
        String sql = "pk_subscription";
        Cursor cursor = databaseV2.getCursorByPk(pkSubscription, "subscriptions", sql);
        if (cursor.moveToFirst()) {
            finish = databaseV2.getInteger(cursor, "finish") == 1;
        } else {
            finish = true;
        }
        return finish;
    }

    // Only a stored 1 becomes true; 0, other values, a null cursor and caught read errors all give
    // false.
    public boolean getBoolean(Cursor cursor, String column) {
        boolean result = false;
        if (cursor != null) {

            try {
                if (getInteger(cursor, column) == 1) {
                    result = true;
                }
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(column + ": " + e.getMessage());
            }
        }
        return result;
    }

    // Returns "" when the category does not exist.
    public String getCategoryName(int idCategory) {
        String name = "";
        String sql = "SELECT * FROM categories where pk_category = " + "'" + idCategory + "'";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            name = getString(cursor, "category_name");
        }
        cursor.close();
        return name;
    }

    // Looks up the category by exact name and sign in the current subscription; 0 means not found.
    public int getCategoryPk(String categoria, String sign) {
        int pk_category = 0;

        int fk_subscription = getFkSubscription();
        String sql = "SELECT * FROM categories where category_name = ? AND fk_subscription = " + fk_subscription + " AND sign='" + sign + "'";
        Cursor cursor = getCursor(sql, categoria);

        if (cursor.moveToFirst()) {
            pk_category = getInteger(cursor, "pk_category");
        }
        cursor.close();

        return pk_category;
    }

    // Two sentinel values change the meaning. "_ROW_" counts rows and "_COLUMN_" counts columns,
    // both through SELECT *, and both give 0 for an empty table because moveToFirst fails. Any
    // other value counts the non-null entries of that column, for example getCount("projects",
    // "pk_project").
    public int getCount(String table, String value) {
        int quantity = 0;
        Cursor cursor;
        if (value.equals("_COLUMN_") || value.equals("_ROW_")) {
            String sql = "SELECT * FROM " + table;
            cursor = getCursor(sql);
            if (cursor.moveToFirst()) {
                if (value.equals("_ROW_")) {
                    quantity = cursor.getCount();
                } else {
                    quantity = cursor.getColumnCount();
                }
            }
        } else {
            String sql = "SELECT COUNT(" + value + ") FROM " + table;
            cursor = getCursor(sql);
            if (cursor.moveToFirst()) {
                quantity = cursor.getInt(0);
            }
        }
        cursor.close();
        return quantity;
    }

    // Returns the requested currency column (such as iso_code or symbol) for the user's
    // fk_currency, or "" if the user or currency is missing.
    public String getCurrency(int pk_user, String fieldDatabase) {
        String currency = "";
        String sql = "SELECT " + fieldDatabase + " FROM users u, currencies c WHERE u.fk_currency = c.pk_currency AND pk_user =" + pk_user;
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            currency = cursor.getString(0);
        }
        cursor.close();
        return currency;
    }

    // Every read in this class goes through the writable database. args bind to ? placeholders in
    // order, and the caller must close the cursor.
    public Cursor getCursor(String sql, String... args) {

        return getWritableDatabase().rawQuery(sql, args);

    }

    // An empty sign lists every category except sign 'z', unordered. A given sign lists only that
    // sign, ordered by name case-insensitively.
    public Cursor getCursorAllCategories(String sign, int fk_subscription) {
        Log.i(TAG, "getCursorAllCategories()");
        String sql = "SELECT * from categories ";
        String where = "where deleted=0 and sign='" + sign + "' and fk_subscription=";
        String orderBy = " ORDER BY category_name COLLATE NOCASE";
        if (sign.equals("")) {
            where = "where deleted=0 and sign!='z' and fk_subscription=";
            orderBy = "";
        }
        sql = sql + where + fk_subscription + orderBy;
        return getCursor(sql);
    }

    // Returns the cursor already moved to its first row; callers check getCount or moveToFirst
    // themselves and close it.
    public Cursor getCursorByPk(int pk, String table, String column) {

        String sql = "SELECT * from " + table + "  where " + column + " = " + pk;
        Cursor cursor = getCursor(sql);
        cursor.moveToFirst();

        return cursor;
    }

    public Cursor getCursorCategories(String sign) {

        String sql = "SELECT * from categories where sign = '" + sign + "' AND fk_subscription = " + getFkSubscription() + " AND deleted = 0 ORDER BY category_name ASC";
        Cursor todosCursor = getCursor(sql);
        todosCursor.moveToFirst();
        return todosCursor;
    }

    // Lists one category's movements within a project and sign, excluding locally deleted ones.
    // The cursor is returned already on its first row.
    public Cursor getCursorMovementsByCategory(int pk_category, int pk_project, String sign) {

        String sql = "SELECT m._id,m.pk_movement,category_name,amount,date,m.sign,detail,time from movements m,categories where fk_category = " + pk_category +
                " and fk_category = pk_category and fk_project = " + pk_project + " AND m.local_delete=0 AND m.sign='" + sign + "'";
        Cursor cursor = getCursor(sql);
        cursor.moveToFirst();
        return cursor;
    }

    // "+-" selects both incomes and expenses; any other value filters on that single sign. Both
    // variants hide soft-deleted categories and locally deleted movements and list the newest
    // date_idx first.
    public Cursor getCursorMovementsByProject(int pk_project, String sign) {
        Log.i(TAG, "getMovementsByProjectCursor()");

        String where = " and m.sign = '";
        String where2 = "' AND c.deleted = 0 AND m.local_delete=0 ORDER BY date_idx DESC";
        String sql = "SELECT m._id ,m.pk_movement,c.pk_category,m.pk_movement,m.detail,m.amount,m.sign,c.category_name,m.date,m.time,c.deleted from movements m, categories c where  m.fk_project = " + pk_project + " and c.pk_category = m.fk_category" + where + sign + where2;
        if (sign.equals("+-")) {
            sql = "SELECT m._id,m.pk_movement,c.pk_category,m.pk_movement,m.detail,m.amount,m.sign,c.category_name,m.date,m.time,c.deleted from movements m, categories c where  m.fk_project = " + pk_project + " and c.pk_category = m.fk_category AND c.deleted = 0 AND m.local_delete = 0 ORDER BY date_idx DESC";
        }
        Cursor cursor = getCursor(sql);
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getCursorProject(int pk_project) {

        String sql = "SELECT * from  projects where pk_project = " + pk_project;
        Cursor todosCursor = getCursor(sql);
        todosCursor.moveToFirst();
        return todosCursor;
    }

    // The deleted filter is quoted, which still matches the INT column through SQLite affinity.
    public Cursor getCursorProjectsBySubscription() {
        Log.i(TAG, "getCursorProjectsBySubscription()");

        String sql = "SELECT * from projects where fk_subscription = " + getFkSubscription() + " and deleted = '0' ORDER BY project_name";
        Cursor todosCursor = getCursor(sql);
        try {
            todosCursor.moveToFirst();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return todosCursor;
    }

    // Reads by column name; a null cursor gives 0. IllegalStateException and SQLiteException are
    // logged and also give 0.
    public double getDouble(Cursor cursor, String column) {
        double value = 0;
        if (cursor != null) {

            try {
                value = cursor.getDouble(cursor.getColumnIndex(column));
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(column + ": " + e.getMessage());
            }
        }
        return value;
    }

    // Returns 0 when the project does not exist.
    public double getInitialBalance(int fk_project) {

        double amount = 0;
        String sql = "SELECT * FROM projects WHERE pk_project = " + "'" + fk_project + "'";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            amount = getDouble(cursor, "initial_balance");
        }
        cursor.close();
        return amount;
    }

    // Same contract as getDouble: 0 for a null cursor or a caught read error, and the error is
    // logged with the column name.
    public int getInteger(Cursor cursor, String column) {
        int value = 0;
        if (cursor != null) {

            try {
                value = cursor.getInt(cursor.getColumnIndex(column));
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(column + ": " + e.getMessage());
            }
        }
        return value;
    }

    // First finds the fk_currency of the user row in table (users or sub_users, chosen by
    // fieldUser), then returns every currency with only the matching one flagged. A missing user
    // leaves pkCurrency at 0, which flags none unless a currency has key 0.
    public List<ModelCurrencies> getListCurrencies(String table, String fieldUser, int pkUser) {
        Log.i(TAG, "getListCurrencies()");
        int pkCurrency = 0;
        String sql = "SELECT fk_currency FROM " + table + " WHERE " + fieldUser + " = '" + pkUser + "'";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            pkCurrency = cursor.getInt(0);
        }
        cursor.close();
        List<ModelCurrencies> currenciesList = new ArrayList<>();
        String sql2 = "SELECT * FROM currencies";
        Cursor cursorCurrencies = getCursor(sql2);

        while (cursorCurrencies.moveToNext()) {
            String isoCode = getString(cursorCurrencies, "iso_code");
            String symbol = getString(cursorCurrencies, "symbol");

            int pk_currency = getInteger(cursorCurrencies, "pk_currency");
            if (pk_currency == pkCurrency) {
                currenciesList.add(new ModelCurrencies(pk_currency, isoCode, symbol, true));
            } else {
                currenciesList.add(new ModelCurrencies(pk_currency, isoCode, symbol, false));
            }
        }
        cursorCurrencies.close();
        return currenciesList;
    }

    // Collects one integer column for all rows where userColumn equals pkUser; an empty list when
    // nothing matches.
    public List<Integer> getListIntegerSubscription(String table, String column, String userColumn, int pkUser) {
        Log.i("DBS", "getListIntegerSubscription()");
        List<Integer> pkList = new ArrayList<>();
        String sql = "SELECT " + column + " FROM " + table + " WHERE " + userColumn + " = " + pkUser;
        Cursor cursor = getCursor(sql);
        while (cursor.moveToNext()) {
            int value = getInteger(cursor, column);
            pkList.add(value);
        }
        cursor.close();
        return pkList;
    }

    // Like getListIntegerSubscription but also restricted to one project.
    public List<Integer> getListIntegerSubscriptionMovements(String table, String column, String userColumn, int fk_user, int fk_project) {
        Log.i("DBS", "getListIntegerSubscription()");
        List<Integer> pkList = new ArrayList<>();
        String sql = "SELECT " + column + " FROM " + table + " WHERE " + userColumn + " = " + fk_user + " AND fk_project=" + fk_project;
        Cursor cursor = getCursor(sql);
        while (cursor.moveToNext()) {
            int value = getInteger(cursor, column);
            pkList.add(value);
        }
        cursor.close();
        return pkList;
    }

    // The query already filters deleted = '0', so every model built here gets deleted=false.
    public List<ModelSubuser> getListModelSubusers(String table, int fkSubscription, String pkColumn, String column) {
        Log.i(TAG, "getListSubUsers()");
        String sql = "SELECT * from " + table + " where fk_subscription ='" + fkSubscription + "' AND deleted = '0'";
        Cursor cursor = getCursor(sql);
        ArrayList<ModelSubuser> subUsers = new ArrayList<>();
        while (cursor.moveToNext()) {
            boolean deleted = getInteger(cursor, "deleted") == 1;
            subUsers.add(new ModelSubuser(getInteger(cursor, pkColumn), getString(cursor, column), deleted));
        }
        cursor.close();
        return subUsers;

    }

    // Non-deleted projects of one subscription, ordered by name, each carrying its selected flag.
    public List<ModelProjectSelector> getListProjects(int fkSubscription) {
        List<ModelProjectSelector> projects = new ArrayList<>();
        String sql = "SELECT * FROM projects WHERE fk_subscription = " + fkSubscription + " AND deleted = 0 ORDER BY project_name ASC";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            do {
                boolean selected = getBoolean(cursor, "selected");
                int pkProject = getInteger(cursor, "pk_project");
                String projectName = getString(cursor, "project_name");
                projects.add(new ModelProjectSelector(pkProject, projectName, selected));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return projects;
    }

    // "+-" concatenates the income report and the expense report; any other sign runs a single
    // report. Both paths then sort all entries by amount regardless of sign.
    public List<ModelCategory> getListReport(int pk_project, String sign) {

        List<ModelCategory> categories = new ArrayList<>();
        if (sign.equals("+-")) {

            Cursor cursor = getCursor(getSQL(pk_project, "+"));

            if (cursor.moveToFirst()) {
                do {
                    categories.add(new ModelCategory(getString(cursor, "category_name"), cursor.getDouble(2), cursor.getInt(1), "+"));
                } while (cursor.moveToNext());
            }
            Cursor cursorExpense = getCursor(getSQL(pk_project, "-"));

            if (cursorExpense.moveToFirst()) {
                do {
                    categories.add(new ModelCategory(getString(cursorExpense, "category_name"), cursorExpense.getDouble(2), cursorExpense.getInt(1), "-"));
                } while (cursorExpense.moveToNext());
            }

            cursorExpense.close();

        } else {
            Cursor cursor = getCursor(getSQL(pk_project, sign));

            if (cursor.moveToFirst()) {
                do {
                    categories.add(new ModelCategory(getString(cursor, "category_name"), cursor.getDouble(2), cursor.getInt(1), sign));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Highest amount first
        Collections.sort(categories, DatabaseV2::compareAmounts);
        return categories;
    }

    // MAX over an empty table returns one NULL row, which getInt reads as 0; callers add 1 when
    // they need a fresh key.
    public int getMax(String table, String value) {
        Cursor cursor = getCursor("SELECT MAX(" + value + ") FROM " + table);

        int max = 0;
        if (cursor.moveToFirst()) {
            max = cursor.getInt(0);
        }
        cursor.close();
        return max;
    }

    // Sums one sign of a project's movements, excluding locally deleted ones and those in
    // soft-deleted categories; no rows yields 0.
    public double getMovementsSum(int fk_project, String sign) {

        double sum = 0;
        String sql = "SELECT SUM(m.amount) FROM movements m, categories c " + "WHERE m.sign = " + "'" + sign + "'" + " AND m.fk_project = " + "'" + fk_project + "'"
                + " AND m.fk_category = c.pk_category AND c.deleted=0 AND m.local_delete=0";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            sum = cursor.getDouble(0);
        }
        cursor.close();
        return sum;
    }

    // Searches by name across all subscriptions and returns the first match's key, or 0.
    public int getProjectByNameInt(String projectName) {

        String sql = "SELECT * from  projects where project_name = ?";
        Cursor todosCursor = getCursor(sql, projectName);
        if (todosCursor.moveToFirst()) {
            int pkProject = getInteger(todosCursor, "pk_project");
            todosCursor.close();
            return pkProject;
        }
        todosCursor.close();

        return 0;
    }

    // Returns the name of the first selected project in any subscription, or "" if none.
    public String getSelectedProjectName() {

        String sql = "SELECT * from  projects where selected = '1'";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            String projectName = getString(cursor, "project_name");
            cursor.close();
            return projectName;
        }
        cursor.close();
        return "";
    }

    // Without a subscription, the selected local project is returned; if none is selected, the
    // smallest pk_project in the whole table is selected and returned. With a subscription, its
    // selected project is returned; if none is selected, the subscription's smallest pk_project is
    // selected and returned. Returning 0 means no project was resolved.
    public int getSelectedProjectPk() {
        int pk_project;
        int fk_subscription = getFkSubscription();
        if (fk_subscription == 0) {
            String sql = "SELECT * from  projects where selected = '1' AND fk_subscription = 0";
            Cursor cursor = getCursor(sql);
            if (cursor.moveToFirst()) {
                pk_project = getInteger(cursor, "pk_project");
            } else {
                String sql2 = "SELECT MIN(pk_project) FROM projects";
                Cursor cursorMin = getCursor(sql2);
                cursorMin.moveToFirst();
                pk_project = cursorMin.getInt(0);
                // Persisting the fallback means later calls find a selected row and skip this
                // branch.
                setSelectedProject(pk_project);
                cursorMin.close();
            }
            cursor.close();
            return pk_project;
        } else {
            String sql = "SELECT * FROM projects WHERE fk_subscription = " + fk_subscription + " AND selected = 1";
            Cursor cursor = getCursor(sql);
            if (cursor.moveToFirst()) {
                if (cursor.getCount() == 0) {
                    validationProjectSelected(fk_subscription);
                } else {
                    pk_project = getInteger(cursor, "pk_project");
                    cursor.close();
                    return pk_project;
                }
            } else {
                if (cursor.getCount() == 0) {
                    String sql2 = "SELECT MIN(pk_project) FROM projects WHERE fk_subscription = " + fk_subscription;
                    Cursor cursorMin = getCursor(sql2);
                    cursorMin.moveToFirst();
                    pk_project = cursorMin.getInt(0);
                    setSelectedProject(pk_project);
                    cursorMin.close();
                    return pk_project;
                }
            }
            cursor.close();
        }
        return 0;
    }

    public String getString(Cursor cursor, String column) {
        String value = "";
        if (cursor != null) {

            try {
                value = cursor.getString(cursor.getColumnIndex(column));
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(column + ": " + e.getMessage());
            }
        }
        return value != null ? value : "";
    }

    // "+-" returns the balance incomes minus expenses: incomes 300 and expenses 120 give 180. Any
    // other sign returns that sign's total. Both paths exclude locally deleted movements and
    // soft-deleted categories.
    public double getSumMovements(String sign, int id_project) {

        if (sign.equals("+-")) {
            String sql = "SELECT sum(m.amount) from movements m, categories c WHERE m.fk_project=" + id_project + " AND m.sign='-' AND c.pk_category = m.fk_category AND c.deleted = 0 AND m.local_delete=0";
            Cursor cursorExpenses = getCursor(sql);
            double expenses = 0;
            if (cursorExpenses.moveToFirst()) {
                expenses = cursorExpenses.getDouble(0);
            }
            cursorExpenses.close();
            String sql2 = "SELECT sum(m.amount) from movements m, categories c where m.fk_project=" + id_project + " AND m.sign='+' AND c.pk_category = m.fk_category AND c.deleted = 0  AND m.local_delete=0";
            Cursor cursorIncomes = getCursor(sql2);
            double incomes = 0;
            if (cursorIncomes.moveToFirst()) {
                incomes = cursorIncomes.getDouble(0);
            }
            cursorIncomes.close();
            // Each SUM is read as 0 when it has no rows, so a project with only expenses returns a
            // negative balance.
            return incomes - expenses;
        } else {
            String sql = "SELECT sum(m.amount) from movements m, categories c where m.fk_project=" + id_project + " AND m.sign='" + sign + "' AND m.fk_category = c.pk_category AND c.deleted = 0  AND m.local_delete=0";
            Cursor cursorSubs = getCursor(sql);
            if (cursorSubs.moveToFirst()) {
                double sum = cursorSubs.getDouble(0);
                cursorSubs.close();
                return sum;
            }
        }
        return 0;
    }

    // Unlike getSumMovements this does not check whether the category is soft-deleted.
    public double getSumMovementsCategory(int pk_category, int pk_project, String sign) {
        double monto = 0;
        String sql = "SELECT SUM(amount) FROM movements WHERE fk_project=" + pk_project + " AND fk_category = '" + pk_category + "' AND local_delete=0 AND sign='" + sign + "'";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            monto = cursor.getDouble(0);
            cursor.close();
            return monto;
        }
        cursor.close();
        return monto;
    }

    // Reports the SQLite user_version, which SQLiteOpenHelper sets to VERSION_DATABASE.
    public String getVersion() {
        SQLiteDatabase db = getWritableDatabase();

        return String.valueOf(db.getVersion());
    }

    // Creates a local category in the current subscription. A soft-deleted category with the same
    // name (case-insensitive) and sign is revived instead of adding a second row. New rows get the
    // next key from getMaxPk and server_date ' ', marking them unsynced.
    public void insertCategory(String categoryName, String sign) {
        Log.i(TAG, "insertCategory()");

        // The name is placed inside a quoted SQL literal below, so apostrophes are removed first:
        // "Kid's" is stored as "Kids".
        if (categoryName.contains("'")) {
            categoryName = categoryName.replace("'", "");
        }

        String sql = "SELECT * FROM categories WHERE category_name ='" + categoryName + "' COLLATE NOCASE  AND fk_subscription=" + getFkSubscription() + " AND sign='" + sign + "' AND deleted=1";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            int pkCategory = getInteger(cursor, "pk_category");
            setDelete("categories", pkCategory, "pk_category", 0);

        } else {
            int max = getMaxPk("categories", "pk_category");
            ContentValues values = new ContentValues();
            values.put("category_name", categoryName);
            values.put("sign", sign);
            values.put("deleted", 0);
            values.put("server_date", " ");
            values.put("fk_subscription", getFkSubscription());
            values.put("pk_category", max);

            insertValues("categories", values);
        }
        cursor.close();
    }

    // Projects are inserted first so selectDefaultProject can select the first one; categories and
    // currencies follow.
    public void insertDefault() {
        Log.i(TAG, "insertDefault()");

        insertDefaultProjects();
        insertDefaultCategories();

        insertDefaultCurrencies();
    }

    public void insertDefaultPreference(DatabaseV2 databaseV2, int pkUser) {

        // Arguments map in order to pkUser, sub-user 0, symbol_side 0, decimal_format 0,
        // show_symbol 1, show_iso_code 0, decimal_number 2, date_format 1 and time_format 1.
        insertPreferences(pkUser, 0, 0, 0, 1, 0, 2, 1, 1);
    }

    public void insertDefaultProjects() {
        Log.i(TAG, "projectsDefault()");

        // Creates three projects with initial balances 5000, 10000 and 15000. Only after the first
        // insert does exactly one project exist, so that project becomes the selected one.
        insertProject(functions.getstr(R.string.project) + " 1", 5000, 0);
        insertProject(functions.getstr(R.string.project) + " 2", 10000, 0);
        insertProject(functions.getstr(R.string.project) + " 3", 15000, 0);
    }

    public void insertDefaultUser(DatabaseV2 databaseV2) {

        // Creates the local default user with pk_user 0 and empty text fields. The callback does
        // nothing.
        insertUser(0, "", "", "", "", "", "", "", 68, true, new OnFinish() {
            @Override
            public void finished(boolean finished) {

            }
        });
    }

    // Merges a movement coming from the server; nothing happens when date is empty. If pkMovement
    // is taken by a local row (fk_user 0), that row moves to MAX+1 and the server row is inserted;
    // if it is taken by a user's row, it is updated only when server_date differs. Otherwise a row
    // with the same date_idx is overwritten, or a new row is inserted.
    public void insertMovement(int pkMovement, double amount, String sign, String detail, String date, String time, int fkProject, int fkCategory, int fkUser, int fkSubuser, String serverDate, String dateIdx) {

        ContentValues values = new ContentValues();
        values.put("pk_movement", pkMovement);
        values.put("amount", amount);
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("date", date);
        values.put("time", time);
        values.put("fk_project", fkProject);
        values.put("fk_sub_user", fkSubuser);
        values.put("fk_user", fkUser);
        values.put("fk_category", fkCategory);
        values.put("local_delete", 0);
        values.put("server_date", serverDate);
        values.put("date_idx", dateIdx);
        if (date.length() > 0) {
            int day = functions.getDayInteger(date);
            int month = functions.getMonthInteger(date);
            int year = functions.getYearInteger(date);
            int week = functions.getWeekNumber(date);
            int fortnight = functions.getBiWeekInteger(date);
            values.put("week", week);

            values.put("day", day);
            values.put("year", year);

            values.put("month", month);
            values.put("fortnight", fortnight);
            String sql = "SELECT * from movements WHERE pk_movement = " + pkMovement;
            Cursor cursor = getCursor(sql);
            if (cursor.moveToFirst()) {
                int fk_user = getInteger(cursor, "fk_user");
                String whereChanged = "pk_movement = '" + pkMovement + "' AND server_date != '" + serverDate + "'";
                String wherePk = "pk_movement = " + pkMovement;
                if (fk_user == 0) {
                    // Example: MAX(pk_movement)=40 moves the local holder of key 12 to 41, freeing
                    // 12 for the server row inserted next.
                    int max = getMax("movements", "pk_movement") + 1;
                    updateColumnInteger("movements", "pk_movement", max, wherePk);
                    insertValues("movements", values);
                } else {
                    // The server_date condition makes a repeated sync with the same date a no-op.
                    updateValues("movements", values, whereChanged);
                }
            } else {
                String whereDateIdx = "date_idx = '" + dateIdx + "'";
                String sql3 = "SELECT * FROM movements WHERE " + whereDateIdx;
                cursor.close();
                cursor = getCursor(sql3);
                if (cursor.moveToFirst()) {
                    // A date_idx match is taken to be this movement created locally, so its
                    // pending local flags are cleared as it takes the server data.
                    values.put("local_update", 0);
                    values.put("local_delete", 0);
                    updateValues("movements", values, whereDateIdx);
                } else {
                    insertValues("movements", values);
                }
            }
            cursor.close();
        }
    }

    // Writes a row into old_categories with the legacy column names; a failure is logged by
    // insertValues.
    public void insertOldCategories(String categoria, String signo, String proyecto, String selecto) {
        ContentValues values = new ContentValues();
        values.put("categoria", categoria);
        values.put("signo", signo);
        values.put("proyecto", proyecto);
        values.put("selecto", selecto);
        insertValues("old_categories", values);
    }

    // Writes a row into old_movements with the legacy column names; the fecha parameter is stored
    // in fecha_idx.
    public void insertOldMovements(String proyecto, String categoria, String cantidad, String signo, String detalle, String fecha, String date, String time, String day, String semana, String quincena, String mes, String year) {
        ContentValues values = new ContentValues();
        values.put("proyecto", proyecto);
        values.put("categoria", categoria);
        values.put("cantidad", cantidad);
        values.put("signo", signo);
        values.put("detalle", detalle);
        values.put("fecha_idx", fecha);
        values.put("date", date);
        values.put("time", time);
        values.put("day", day);
        values.put("semana", semana);
        values.put("quincena", quincena);
        values.put("mes", mes);
        values.put("year", year);
        insertValues("old_movements", values);
    }

    // Writes a row into old_projects; failures are logged by insertValues.
    public void insertOldProjects(String proyecto, double saldo_inicial, String activo) {

        ContentValues values = new ContentValues();
        values.put("proyecto", proyecto);
        values.put("saldo_inicial", saldo_inicial);
        values.put("activo", activo);

        insertValues("old_projects", values);
    }

    // Local preferences insert. A positive pkUser gets the next key from getMaxPk, while pkUser 0
    // or less stores pk_preference 0. server_date ' ' marks the row unsynced.
    public void insertPreferences(int pkUser, int pkSubUser, int symbol_side, int decimal_format, int show_symbol, int show_iso_code, int decimal_number, int date_format, int time_format) {
        Log.i(TAG, "insertPreferences()");

        int pkPreference = 0;
        if (pkUser > 0) {
            pkPreference = getMaxPk("preferences", "pk_preference");
        }
        ContentValues values = new ContentValues();
        values.put("fk_user", pkUser);
        values.put("fk_sub_user", pkSubUser);
        values.put("symbol_side", symbol_side);
        values.put("decimal_format", decimal_format);
        values.put("show_symbol", show_symbol);
        values.put("show_iso_code", show_iso_code);
        values.put("decimal_number", decimal_number);
        values.put("date_format", date_format);
        values.put("time_format", time_format);
        values.put("pk_preference", pkPreference);
        values.put("server_date", " ");
        insertValues("preferences", values);
    }

    // Adds a local project in the current subscription. A soft-deleted project with the same name
    // is revived: it is rewritten and marked unsynced when the balance differs, otherwise only
    // undeleted. A new project gets getMaxPk's key and may become the selected one.
    public void insertProject(String projectName, double saldo_inicial, int deleted) {
        Log.i(TAG, "insertProject()");

        String sql = "SELECT * FROM projects WHERE project_name = ? AND fk_subscription = " + getFkSubscription() + " AND deleted=1";
        Cursor cursor = getCursor(sql, projectName);
        ContentValues values = new ContentValues();
        int fk_subscription = getFkSubscription();
        if (cursor.moveToFirst()) {

            int pkProject = getInteger(cursor, "pk_project");
            double initialBalance = getDouble(cursor, "initial_balance");
            // The balances are compared as doubles, so only an exact match counts as unchanged.
            if (initialBalance != saldo_inicial) {
                values.put("project_name", projectName);
                values.put("initial_balance", saldo_inicial);
                values.put("deleted", 0);
                values.put("fk_subscription", fk_subscription);
                values.put("server_date", " ");
                values.put("pk_project", pkProject);
                String where = "pk_project = " + pkProject;
                updateValues("projects", values, where);
            } else {
                setDelete("projects", pkProject, "pk_project", 0);
            }
        } else {
            int max = getMaxPk("projects", "pk_project");
            values.put("project_name", projectName);
            values.put("initial_balance", saldo_inicial);
            values.put("deleted", deleted);
            values.put("fk_subscription", fk_subscription);
            values.put("server_date", " ");
            values.put("pk_project", max);
            insertValues("projects", values);
            selectDefaultProject();
        }
        cursor.close();
    }

    // Adds a sub-user with an email that is unique across all sub_users. A new one gets the next
    // pk_sub_user and a preferences row copied from the owner's, with fk_sub_user set to the new
    // key. An existing deleted sub-user is undeleted and onFinished gets true; an existing active
    // one changes nothing and no callback is made.
    public void insertSubUser(String email, String password, int column_add, int column_update, int column_delete, int fk_subscription, int fk_currency, Services.OnFinished onFinished) {
        Log.i(TAG, "insertSubUser()");
        Utilities utilities = new Utilities(context);
        String sql = "SELECT * FROM sub_users WHERE email = ?";
        Cursor cursorSubusers = getCursor(sql, email);
        if (!cursorSubusers.moveToFirst()) {
            int max = getMaxPk("sub_users", "pk_sub_user");

            ContentValues values = new ContentValues();
            values.put("pk_sub_user", max);
            values.put("email", email);
            values.put("password", password);
            values.put("column_add", column_add);
            values.put("column_update", column_update);
            values.put("column_delete", column_delete);
            values.put("deleted", 0);
            values.put("fk_subscription", fk_subscription);
            values.put("fk_currency", fk_currency);
            insertValues("sub_users", values);

            String sql2 = "SELECT * FROM preferences WHERE fk_user = '" + utilities.getPkUser() + "'";
            Cursor cursorPreferences = getCursor(sql2);
            if (cursorPreferences.moveToFirst()) {
                int symbolSide = getInteger(cursorPreferences, "symbol_side");
                int decimalFormat = getInteger(cursorPreferences, "decimal_format");
                int showSymbol = getInteger(cursorPreferences, "show_symbol");
                int show_iso_code = getInteger(cursorPreferences, "show_iso_code");
                int decimal_number = getInteger(cursorPreferences, "decimal_number");
                int date_format = getInteger(cursorPreferences, "date_format");
                int time_format = getInteger(cursorPreferences, "time_format");

                // max is the new pk_sub_user, so the copied preferences row is tied to this
                // sub-user.
                insertPreferences(utilities.getPkUser(), max, symbolSide, decimalFormat, showSymbol, show_iso_code, decimal_number, date_format, time_format);
            }
        } else {
            int value = getInteger(cursorSubusers, "deleted");
            int pkSubuser = getInteger(cursorSubusers, "pk_sub_user");
            if (value == 1) {
                String sql2 = "UPDATE sub_users SET deleted=0 WHERE pk_sub_user=" + pkSubuser;
                getWritableDatabase().execSQL(sql2);
                onFinished.onFinish(true);
            }
        }
        cursorSubusers.close();
    }

    // A row with pk_user already present is updated in full. Otherwise the row is inserted only
    // when no user has the email; if another pk already uses the email, nothing is written.
    // onFinish is not called here.
    public void insertUser(int pk_user, String email, String name, String password, String license, String countryCode, String city, String serverDate, int fk_currency, boolean isDefault, OnFinish onFinish) {
        Log.i(TAG, "insertUser() databaseV2");

        ContentValues values = new ContentValues();
        values.put("pk_user", pk_user);
        values.put("email", email);
        values.put("name", name);
        values.put("password", password);
        values.put("license", license);
        values.put("country_code", countryCode);
        values.put("city", city);
        values.put("server_date", serverDate);
        values.put("fk_currency", fk_currency);
        String sql = "SELECT * from users where pk_user = " + pk_user;
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            updateValues("users", values, "pk_user = " + pk_user);
        } else {

            String sql2 = "SELECT * FROM users WHERE email = ?";
            cursor.close();
            cursor = getCursor(sql2, email);
            if (!cursor.moveToFirst()) {
                updateValues("users", values, "email = ?", email);
                insertValues("users", values);
            }
        }

        cursor.close();
    }

    // Counts non-null _id values, so a table with rows always reports non-empty.
    public boolean isTableEmpty(String tableName) {
        return getCount(tableName, "_id") == 0;
    }

    // Looks the name up in sqlite_master; a null name or a closed database returns false.
    public boolean isTableExists(String tableName) {
        SQLiteDatabase db = getReadableDatabase();

        if (tableName == null || db == null || !db.isOpen()) {
            return false;
        }
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE TYPE = ? AND NAME = ?", new String[]{"table", tableName});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    // Sets the local_delete flag on rows matched by a raw where clause supplied by the caller.
    public void localDelete(String table, int localDelete, String where) {
        String sql = "UPDATE " + table + " SET local_delete = " + localDelete + " WHERE " + where;
        getWritableDatabase().execSQL(sql);
    }

    // Sets the local_update flag on rows matched by a raw where clause supplied by the caller.
    public void localUpdate(String table, int localUpdate, String where) {
        String sql = "UPDATE " + table + " SET local_update = " + localUpdate + " WHERE " + where;

        getWritableDatabase().execSQL(sql);
    }

    // Creates all eight tables. The statements use IF NOT EXISTS, so onUpgrade can call this again
    // on an existing database.
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate()");
        if (db.isReadOnly()) {
            db = getWritableDatabase();
        }
        createTableCategories(db);
        createTableCurrencies(db);
        createTableMovements(db);
        createTablePreferences(db);
        createTableProjects(db);
        createTableSubUsers(db);
        createTableSubscriptions(db);
        createTableUsers(db);
    }

    // Every upgrade simply re-runs onCreate. New tables appear, but existing tables keep their
    // columns and data unchanged.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            Log.i(TAG, "onUpgrade()");
        }
        onCreate(db);
    }

    // Renames a table; SQL keywords are case-insensitive, so the mixed-case ALTER still runs.
    public void renameTable(SQLiteDatabase db, String nameTable, String newNameTable) {
        Log.i(TAG, "renameTable()");
        db.execSQL("AlTER TABLE " + nameTable + " RENAME TO " + newNameTable);
    }

    // Packs the server fields and hands the key-conflict handling to
    // validationSetDataServerCategory.
    public void setDataServerCategory(int pkCategory, String serverDate, String categoryName, int deleted) {
        Log.i(TAG, "setDataServerCategory()");

        ContentValues values = new ContentValues();
        values.put("pk_category", pkCategory);
        values.put("category_name", categoryName);
        values.put("server_date", serverDate);
        values.put("deleted", deleted);
        validationSetDataServerCategory(pkCategory, categoryName, values);
    }

    // Sets server_date and fk_currency on the rows of table where userColumn equals fk_user.
    public void setDataServerCurrencies(int fk_user, String table, String serverDate, int fk_currency, String userColumn) {
        Log.i(TAG, "updateCurrenciesFk()");
        String sql = "UPDATE " + table + " SET server_date = " + "'" + serverDate + "' , fk_currency = " + fk_currency + " WHERE " + userColumn + " = " + fk_user;
        getWritableDatabase().execSQL(sql);
    }

    // Writes the server key and date and clears local_update, marking the row as in sync with the
    // server.
    public void setDataServerLocalUpdate(int pk, String serverDate, String pkColumn, String table) {

        ContentValues values = new ContentValues();
        values.put(pkColumn, pk);
        values.put("server_date", serverDate);
        values.put("local_update", 0);
        updateValues(table, values, pkColumn + " = " + pk);
    }

    // Assigns a server key to the movement identified by dateIdx. If another movement already
    // holds pkMovement with a different date_idx, that row first moves to MAX+1, so two movements
    // never share the key. Example: server key 12 is held by another entry, and MAX is 30, so that
    // entry becomes 31.
    public void setDataServerMovement(int pkMovement, String serverDate, String dateIdx) {
        Log.i(TAG, "setDataServerMovement()");

        String sql = "update movements set pk_movement=" + pkMovement + ", server_date=" + "'" + serverDate + "' where date_idx = " + "'" + dateIdx + "'";
        SQLiteDatabase db = getWritableDatabase();
        String sql2 = "SELECT * FROM movements WHERE pk_movement = " + pkMovement;
        Cursor cursor = getCursor(sql2);
        if (cursor.moveToFirst()) {
            if (!dateIdx.equals(getString(cursor, "date_idx"))) {
                cursor.close();
                String sql3 = "SELECT MAX(pk_movement) FROM movements";
                cursor = getCursor(sql3);
                cursor.moveToFirst();
                int max = cursor.getInt(0) + 1;
                String sql4 = "UPDATE movements set pk_movement = " + max + " WHERE pk_movement = " + pkMovement;
                db.execSQL(sql4);
            }
        }
        db.execSQL(sql);
        cursor.close();
    }

    // For an existing preferences row, pk_preference is reset to the current MAX(pk_preference)
    // and the server date is stored.
    public void setDataServerPreferences(int pkPreference, String serverDate) {
        Log.i(TAG, "setDataServerPreferences()");
        String sql = "SELECT * FROM preferences WHERE pk_preference = " + "'" + pkPreference + "'";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            int maxPkPreference = getMax("preferences", "pk_preference");
            ContentValues values = new ContentValues();
            values.put("pk_preference", maxPkPreference);
            values.put("server_date", serverDate);
            updateValues("preferences", values, "pk_preference = " + "'" + pkPreference + "'");
        }
        cursor.close();
    }

    // When no row holds pk_project, the current subscription's project with project_name takes
    // that key and serverDate. The trailing block applies the key to every project with that name,
    // whatever its subscription, when the key is still missing.
    public void setDataServerProject(int pk_project, String serverDate, String project_name) {
        Log.i(TAG, "setDataServerProject()");
        SQLiteDatabase db = getWritableDatabase();

        String sql = "SELECT * FROM projects WHERE pk_project = " + "'" + pk_project + "'";

        Cursor cursor = getCursor(sql);

        if (cursor.moveToFirst()) {

            if (cursor.getCount() == 0) {
                String sqlD = "pk_project = " + "'" + pk_project + "'";
                int max = getMax("projects", "pk_project");
                updateColumnInteger("projects", "pk_project", max, sqlD);
            }
        } else {
            String sql3 = "SELECT * FROM projects WHERE pk_project = " + pk_project + " AND fk_subscription != " + getFkSubscription();
            cursor = getCursor(sql3);
            if (cursor.moveToFirst()) {
                String sql4 = "pk_project = " + "'" + pk_project + "'";
                int max = getMax("projects", "pk_project");
                updateColumnInteger("projects", "pk_project", max, sql4);
            }
            String sql2 = "UPDATE projects SET pk_project = " + pk_project + ", server_date = " + "'" + serverDate + "'" + " WHERE project_name = ? AND fk_subscription = " + getFkSubscription();
            db.execSQL(sql2, new Object[]{project_name});
        }

        String sql2 = "SELECT * FROM projects WHERE pk_project = " + pk_project;
        cursor = getCursor(sql2);
        if (cursor.moveToFirst()) {
            if (cursor.getCount() == 0) {
                String sql3 = "UPDATE projects SET pk_project = " + pk_project + ", server_date = " + "'" + serverDate + "'" + " WHERE project_name = ?";
                db.execSQL(sql3, new Object[]{project_name});
            }
        }
        cursor.close();
    }

    // If pkSubuser is already held by a row, that row moves to MAX+1. Otherwise the preferences of
    // the sub-user with this email are repointed to pkSubuser. In both cases the sub-user with
    // this email then takes pkSubuser and serverDate. Example: key 4 taken and MAX 9, so the
    // holder becomes 10.
    public void setDataServerSubUser(int pkSubuser, String email, String serverDate) {
        Log.i(TAG, "setDataServerSubUser()");
        String sql = "SELECT * FROM sub_users WHERE pk_sub_user = " + "'" + pkSubuser + "'";
        Cursor cursorSubusers = getCursor(sql);
        int pk_preference = 0;
        String sql3;
        if (cursorSubusers.moveToFirst()) {
            String sqlD = "pk_sub_user = " + "'" + pkSubuser + "'";

            int max = getMax("sub_users", "pk_sub_user") + 1;
            updateColumnInteger("sub_users", "pk_sub_user", max, sqlD);
        } else {
            sql3 = "SELECT * FROM preferences p, sub_users s WHERE email = ? AND p.fk_sub_user = s.pk_sub_user";
            cursorSubusers.close();
            cursorSubusers = getCursor(sql3, email);
            if (cursorSubusers.moveToFirst()) {
                pk_preference = getInteger(cursorSubusers, "pk_preference");

                updateColumnInteger("preferences", "fk_sub_user", pkSubuser, "pk_preference = " + "'" + pk_preference + "'");
            }
        }
        SQLiteDatabase db = getWritableDatabase();
        sql3 = "UPDATE sub_users SET pk_sub_user = " + pkSubuser + ", server_date=" + "'" + serverDate + "' WHERE email = ?";
        db.execSQL(sql3, new Object[]{email});

        cursorSubusers.close();
    }

    // Mirrors the finish flag into SharedPreferences and upserts the subscription by
    // pk_subscription. token and order_id are columns added by verifyColumns, which has to have
    // run first, or the write fails and is only logged.
    public void setDataServerSubscription(int pkSubscription, int fk_user, String subscriptionStart, String subscriptionFinish, int type, boolean finish, String token, String orderId) {
        Log.i(TAG, "setDataServerSubscription");
        int fin = finish ? 1 : 0;
        preferences.edit().putInt("finish", fin).apply();
        ContentValues values = new ContentValues();
        values.put("pk_subscription", pkSubscription);
        values.put("subscription_start", subscriptionStart);
        values.put("fk_user", fk_user);
        values.put("subscription_finish", subscriptionFinish);
        values.put("type", type);
        values.put("finish", fin);
        values.put("token", token);
        values.put("order_id", orderId);
        String sql = "SELECT * from subscriptions where pk_subscription = " + pkSubscription;
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            setFinishSubscription(pkSubscription, values);
        } else {
            insertValues("subscriptions", values);
        }
        cursor.close();
    }

    // Updates the user row with pkUser if there is one; otherwise the row with this email is found
    // and updated through its _id, taking the server key.
    public void setDataServerUser(int pkUser, String email, String serverDate) {
        Log.i(TAG, "setDataServerUser()");
        String sql = "SELECT * FROM users WHERE pk_user = " + "'" + pkUser + "'";
        Cursor cursorUser = getCursor(sql);

        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("pk_user", pkUser);
        values.put("server_date", serverDate);

        if (cursorUser.moveToFirst()) {
            String sqlD = "pk_user = " + "'" + pkUser + "'";
            updateValues("users", values, sqlD);
        } else {
            String sql3 = "SELECT * FROM users  WHERE email = ?";
            cursorUser.close();
            cursorUser = getCursor(sql3, email);
            Log.i(TAG, "consulta de email  " + sql3);
            if (cursorUser.moveToFirst()) {
                int _id = getInteger(cursorUser, "_id");
                Log.i(TAG, "Hemos encontrado este email: " + email + ", pk_user: " + pkUser + ", _id: " + _id);
                String where = "_id = '" + _id + "'";
                updateValues("users", values, where);
            }
        }
        cursorUser.close();
    }

    // Soft delete or restore: writes 0 or 1 into the table's deleted column for the given key.
    public void setDelete(String table, int id, String pkColumn, int deleted) {
        updateColumnInteger(table, "deleted", deleted, pkColumn + "= " + "'" + id + "'");
    }

    // The server_date condition skips the update when this server date is already stored, so
    // repeated syncs do not rewrite the row.
    public void setPreferencesDate(int pkPreference, int date_format, int time_format, String serverDate) {
        Log.i(TAG, "insertPreferences()");
        ContentValues values = new ContentValues();
        values.put("pk_preference", pkPreference);
        values.put("date_format", date_format);
        values.put("time_format", time_format);
        values.put("server_date", serverDate);
        String where = "pk_preference=" + pkPreference + " AND server_date != '" + serverDate + "'";
        updateValues("preferences", values, where);
    }

    // Moves the preference row with key 1 of user 0 to key 0.
    public void setPreferencesFkUserZero() {
        String sql = "SELECT * FROM preferences WHERE pk_preference=1 AND fk_user=0";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            int preference = getInteger(cursor, "pk_preference");
            Log.i(TAG, "preference: " + preference);
            String sql2 = "UPDATE preferences SET pk_preference=0 WHERE pk_preference=" + preference;
            getWritableDatabase().execSQL(sql2);
        }
    }

    // The first UPDATE selects the project and the second clears every other row, across all
    // subscriptions, leaving one selected row at most.
    public void setSelectedProject(int pkProject) {
        Log.i(TAG, "setSelectedProject()");
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE projects SET selected = 1 WHERE pk_project = " + pkProject);
        db.execSQL("UPDATE projects SET selected = 0 WHERE pk_project != " + pkProject);
    }

    // Inserts the currency only when its key is new; an existing currency keeps its stored code
    // and symbol.
    public void setServerCurrencies(int pkCurrency, String isoCode, String symbol) {
        Log.i(TAG, "setServerCurrencies()");

        String sql = "SELECT * FROM currencies WHERE pk_currency = " + "'" + pkCurrency + "'";
        Cursor cursor = getCursor(sql);
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("pk_currency", pkCurrency);
            values.put("iso_code", isoCode);
            values.put("symbol", symbol);
            insertValues("currencies", values);
        }
        cursor.close();
    }

    // Runs any raw SQL statement the caller builds on the writable database.
    public void update(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    // The name is bound as an argument, so apostrophes are stored as typed here, unlike in
    // insertCategory.
    public void updateCategory(int pkCategory, String categoryName) {
        String sql = "UPDATE categories SET category_name = ? WHERE pk_category = " + pkCategory;
        getWritableDatabase().execSQL(sql, new Object[]{categoryName});
    }

    // Sets fk_currency on rows where userColumn equals fk_user.
    public void updateCurrenciesFk(int fk_user, String table, int fk_currency, String userColumn) {
        Log.i(TAG, "updateCurrenciesFk()");
        String sql = "UPDATE " + table + " SET fk_currency = " + fk_currency + "  WHERE " + userColumn + " = " + fk_user;
        getWritableDatabase().execSQL(sql);
    }

    // Recomputes date_idx and the day, week, fortnight, month and year fields from the new date
    // and time, so grouping and ordering stay consistent after an edit.
    public void updateMovement(int pkMovement, double amount, String detail, String date, String time, int pkCategory) {
        ContentValues values = new ContentValues();
        values.put("amount", amount);
        values.put("detail", detail);
        values.put("date", date);
        values.put("time", time);
        values.put("fk_category", pkCategory);
        int day = functions.getDayInteger(date);
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);
        int week = functions.getWeekNumber(date);
        String idx = functions.getDateIdx(date, time);
        int fortnight = functions.getBiWeekInteger(date);
        values.put("date_idx", idx);
        values.put("day", day);
        values.put("week", week);
        values.put("month", month);
        values.put("year", year);
        values.put("fortnight", fortnight);
        String sql = " pk_movement = '" + pkMovement + "'";
        updateValues("movements", values, sql);
    }

    // field 1 updates name, 2 updates password, and any other value updates email; the new value
    // is bound as an argument.
    public void updateNamePasswordEmail(int fk_user, String table, String userColumn, String value, int field) {
        Log.i(TAG, "updateUserName()");
        String sql;
        if (field == 1) {
            sql = "UPDATE " + table + " SET name = ? WHERE " + userColumn + " = " + fk_user;
        } else if (field == 2) {
            sql = "UPDATE " + table + " SET password = ? WHERE " + userColumn + " = " + fk_user;
        } else {
            sql = "UPDATE " + table + " SET email = ? WHERE " + userColumn + " = " + fk_user;
        }
        getWritableDatabase().execSQL(sql, new Object[]{value});
    }

    // Updates the number-format settings only; the date and time formats are changed by
    // updatePreferencesFormat.
    public void updatePreferences(int pkPreference, int symbolSide, int decimalFormat, int showSymbol, int showIsoCode, int decimalNumber) {
        Log.i(TAG, "updatePreferences()");

        ContentValues values = new ContentValues();
        values.put("symbol_side", symbolSide);
        values.put("decimal_format", decimalFormat);
        values.put("show_symbol", showSymbol);
        values.put("show_iso_code", showIsoCode);
        values.put("decimal_number", decimalNumber);
        updateValues("preferences", values, "pk_preference = " + pkPreference);
    }

    // Updates only date_format and time_format of one preferences row.
    public void updatePreferencesFormat(int pkPreference, int date_format, int time_format) {
        Log.i(TAG, "updatePreferencesFormat()");
        String sql = "UPDATE preferences SET date_format = " + date_format + " , time_format = " + time_format + " WHERE pk_preference = " + pkPreference;
        getWritableDatabase().execSQL(sql);
    }

    // Updates the name and initial balance; server_date is left as it is.
    public void updateProject(int pk_project, String project_name, double initial_balance) {

        ContentValues values = new ContentValues();
        values.put("project_name", project_name);
        values.put("initial_balance", initial_balance);
        updateValues("projects", values, "pk_project = " + "'" + pk_project + "'");
    }

    // Stores date into server_date of the row whose key column equals pk.
    public void updateServerDate(String table, String pkColumn, String date, int pk) {
        Log.i(TAG, "updateServerDate()");

        updateColumnString(table, date, pkColumn + " = " + "'" + pk + "'");
    }

    // A non-empty password changes only the password. An empty password instead updates the email
    // and the three permission columns.
    public void updateSubUsers(int pkSubuser, String email, String password, int column_add, int column_update, int column_delete) {

        String sql = "update sub_users set password = ? where pk_sub_user = " + pkSubuser;
        Object[] args = {password};
        if (password.equals("")) {
            sql = "update sub_users set email = ?, column_add = " + column_add + ", column_update = " + column_update + ", column_delete = " + column_delete + " where pk_sub_user = " + pkSubuser;
            args = new Object[]{email};
        }

        getWritableDatabase().execSQL(sql, args);
    }

    // The presence of order_id is the only check; when it is missing both order_id and token are
    // added, and token is never checked on its own.
    public void verifyColumns() {
        SQLiteDatabase db = getWritableDatabase();
        if (isColumnNotExist(db, "subscriptions", "order_id")) {
            addColumn(db, "subscriptions", "order_id", "TEXT", "");
            addColumn(db, "subscriptions", "token", "TEXT", "");
        }
    }

    // Shows the no-internet toast when the device is offline; onFinish is not called by this
    // method.
    public void verifyLoginServer(String email, String password, int counterRequest, OnFinish onFinish) {
        if (!new NetworkState(context).isOnline()) {
            Toast.makeText(context, R.string.not_internet, Toast.LENGTH_SHORT).show();
        }
    }

    // Completion callback used by the login, delete and merge methods; some of them call it only
    // on success.
    public interface OnFinish {
        void finished(boolean finished);
    }

    // Merges data from an explicit old subscription and old user into the current ones; unlike the
    // callback overload there is no completion notice.
    public void changeSubscriptionData(int pkSubscriptionOld, int fk_user_old) {
        Log.i(TAG, "changeSubscriptionData()");

        changeDataCategories(pkSubscriptionOld);
        changeDataProjects(pkSubscriptionOld);

        changeDataMovements(fk_user_old);
    }

    // Hard delete requiring both the key column and a second column to match.
    public void delete(int id, String table, String pkColumn, String column, int value) {

        getWritableDatabase().execSQL("DELETE FROM " + table + " where " + pkColumn + "=" + id + " AND " + column + " = " + value);
    }

    // Like the other updatePreferences, but also stores serverDate and skips rows already carrying
    // that date.
    public void updatePreferences(int pk_preference, int symbol_side, int decimal_format, int show_symbol, int show_iso_code, int decimal_number, String serverDate) {
        Log.i(TAG, "updatePreferences()");
        ContentValues values = new ContentValues();
        values.put("symbol_side", symbol_side);
        values.put("decimal_format", decimal_format);
        values.put("show_symbol", show_symbol);
        values.put("show_iso_code", show_iso_code);
        values.put("decimal_number", decimal_number);
        values.put("server_date", serverDate);
        String where = "pk_preference = " + pk_preference + " AND server_date != '" + serverDate + "'";

        updateValues("preferences", values, where);
    }

    // Server insert by key. A free key inserts the server row. A key held by a local row
    // (fk_subscription 0) moves that row to MAX+1 before inserting. A key held by a subscription
    // row leaves it untouched.
    public void insertCategory(int pkCategory, String categoryName, String sign, int deleted, String serverDate, int fkSubscription) {
        Log.i(TAG, "insertCategory() ");

        ContentValues values = new ContentValues();
        values.put("pk_category", pkCategory);
        values.put("category_name", categoryName);
        values.put("sign", sign);
        values.put("deleted", deleted);
        values.put("server_date", serverDate);
        values.put("fk_subscription", fkSubscription);
        String sql = "SELECT * from categories where pk_category = " + "'" + pkCategory + "'";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            int fk_subscription = getInteger(cursor, "fk_subscription");
            String sql2 = "pk_category = " + "'" + pkCategory + "'";
            int max = getMax("categories", "pk_category") + 1;
            if (fk_subscription == 0) {
                updateColumnInteger("categories", "pk_category", max, sql2);
                insertValues("categories", values);
            }
        } else {
            insertValues("categories", values);
        }
        cursor.close();
    }

    // Server insert by key with the same rules as the keyed insertCategory, except that a key held
    // by a subscription row is updated when its server_date differs.
    public void insertProject(int pk_project, String project_name, int deleted, double initial_balance, String serverDate, int fk_subscription) {
        Log.i(TAG, "insertProject()");
        ContentValues values = new ContentValues();
        values.put("pk_project", pk_project);
        values.put("project_name", project_name);
        values.put("initial_balance", initial_balance);
        values.put("deleted", deleted);
        values.put("server_date", serverDate);
        values.put("fk_subscription", fk_subscription);
        String sql = "SELECT * FROM projects WHERE pk_project = " + "'" + pk_project + "'";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            int fk_sub = getInteger(cursor, "fk_subscription");
            String sql2 = "pk_project = " + "'" + pk_project + "'";
            if (fk_sub == 0) {
                int max = getMax("projects", "pk_project") + 1;
                updateColumnInteger("projects", "pk_project", max, "pk_project = " + pk_project);
                insertValues("projects", values);
            } else {
                updateValues("projects", values, sql2 + " AND server_date != '" + serverDate + "'");
            }
        } else {
            insertValues("projects", values);
        }
        cursor.close();
    }

    // Server insert by key. A preferences row of user 0 holding the key moves to MAX+1 before the
    // server row is inserted; a row of another user is updated only when server_date differs.
    public void insertPreferences(int pkPreference, int fk_user, int fk_sub_user, int symbol_side, int decimal_format, int show_symbol, int show_iso_code, int decimal_number, int date_format, int time_format, String serverDate) {
        Log.i(TAG, "insertPreferences()");

        ContentValues values = new ContentValues();
        values.put("pk_preference", pkPreference);
        values.put("fk_user", fk_user);
        values.put("fk_sub_user", fk_sub_user);
        values.put("symbol_side", symbol_side);
        values.put("decimal_format", decimal_format);
        values.put("show_symbol", show_symbol);
        values.put("show_iso_code", show_iso_code);
        values.put("decimal_number", decimal_number);
        values.put("date_format", date_format);
        values.put("time_format", time_format);
        values.put("server_date", serverDate);
        String sql = "SELECT * from preferences WHERE pk_preference = " + pkPreference;
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            int fk_user2 = getInteger(cursor, "fk_user");
            String sqlDate = "pk_preference = " + pkPreference + " AND server_date != '" + serverDate + "'";
            if (fk_user2 == 0) {
                int max = getMax("preferences", "pk_preference") + 1;
                String sqlPk = "UPDATE preferences SET pk_preference = " + max + " WHERE pk_preference = " + pkPreference;
                getWritableDatabase().execSQL(sqlPk);
                insertValues("preferences", values);
            } else {
                updateValues("preferences", values, sqlDate);
            }
        } else {
            insertValues("preferences", values);
        }
        cursor.close();
    }

    // Upsert keyed by email: an existing sub-user is overwritten with every server field,
    // including pk_sub_user, otherwise a new row is inserted.
    public void insertSubUser(int pk_sub_user, String email, String password, String name, int deleted, int column_add, int column_update, int column_delete, int fk_subscription, String serverDate, int fk_currency) {
        Log.i(TAG, "insertSubUser()");
        ContentValues values = new ContentValues();
        values.put("pk_sub_user", pk_sub_user);
        values.put("email", email);
        values.put("password", password);
        values.put("name", name);
        values.put("deleted", deleted);
        values.put("column_add", column_add);
        values.put("column_update", column_update);
        values.put("column_delete", column_delete);
        values.put("fk_subscription", fk_subscription);
        values.put("server_date", serverDate);
        values.put("fk_currency", fk_currency);
        String sql = "SELECT * FROM sub_users WHERE email = ?";
        Cursor cursor = getCursor(sql, email);
        if (cursor.moveToFirst()) {
            String where = " email = ?";
            updateValues("sub_users", values, where, email);
        } else {
            insertValues("sub_users", values);
        }
        cursor.close();
    }

    // Packs the server fields and hands the key-conflict handling to
    // validationSetDataServerProject.
    public void setDataServerProject(int pk_project, String project_name, int deleted, double initial_balance, String serverDate) {
        Log.i(TAG, "seTDataServerProject()");
        ContentValues values = new ContentValues();
        values.put("pk_project", pk_project);
        values.put("project_name", project_name);
        values.put("deleted", deleted);
        values.put("initial_balance", initial_balance);
        values.put("server_date", serverDate);

        validationSetDataServerProject(pk_project, project_name, values);
    }

    // Same revive-or-insert logic as the two-argument insertCategory, but the caller supplies the
    // deleted flag and server_date.
    public void insertCategory(String categoryName, String sign, String serverDate, int deleted) {
        Log.i(TAG, "insertCategory()");

        if (categoryName.contains("'")) {
            categoryName = categoryName.replace("'", "");
        }
        String sql = "SELECT * FROM categories WHERE category_name ='" + categoryName + "' COLLATE NOCASE  AND fk_subscription=" + getFkSubscription() + " AND sign='" + sign + "' AND deleted=1";
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            int pkCategory = getInteger(cursor, "pk_category");
            setDelete("categories", pkCategory, "pk_category", 0);
        } else {
            int max = getMaxPk("categories", "pk_category");
            ContentValues values = new ContentValues();
            values.put("category_name", categoryName);
            values.put("sign", sign);
            values.put("deleted", deleted);
            values.put("server_date", serverDate);
            values.put("fk_subscription", getFkSubscription());
            values.put("pk_category", max);

            insertValues("categories", values);
        }
        cursor.close();
    }

    // Upsert by name within the current subscription. The candidate key is computed before the
    // lookup. Because the lookup filters on the current subscription, fk_sub equals
    // getFkSubscription(), so the replace-and-insert branch runs only when there is no
    // subscription (0).
    public void insertProject(String project_name, double initial_balance, int deleted, String serverDate) {
        ContentValues values = new ContentValues();
        values.put("pk_project", getMaxPk("projects", "pk_project"));
        values.put("project_name", project_name);
        values.put("initial_balance", initial_balance);
        values.put("deleted", deleted);
        values.put("server_date", serverDate);
        values.put("fk_subscription", getFkSubscription());

        String sql = "SELECT * FROM projects WHERE project_name = ? AND fk_subscription =" + getFkSubscription();
        Cursor cursor = getCursor(sql, project_name);
        if (cursor.moveToFirst()) {
            int fk_sub = getInteger(cursor, "fk_subscription");
            String sql2 = "project_name = ? AND fk_subscription =" + getFkSubscription();
            if (fk_sub == 0) {
                // The existing local row takes the current MAX(pk_project), and the new row is
                // then inserted with the getMaxPk key computed above.
                int max = getMax("projects", "pk_project");
                updateColumnInteger("projects", "pk_project", max, sql2, project_name);
                insertValues("projects", values);
            } else {
                updateValues("projects", values, sql2 + " AND server_date != '" + serverDate + "'", project_name);
            }
        } else {
            insertValues("projects", values);
        }
        cursor.close();
    }

    // Creates a local movement with the next free key, server_date ' ' (unsynced) and date fields
    // derived from date and time.
    public void insertMovement(double amount, String sign, String detail, String date, String time, int fk_category, int fk_project, int fk_user, int fk_sub_user) {
        Log.i(TAG, "insertMovement()");
        int max = getMaxPk("movements", "pk_movement");
        ContentValues values = new ContentValues();
        values.put("pk_movement", max);
        values.put("amount", amount);
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("fk_project", fk_project);
        values.put("fk_user", fk_user);
        values.put("fk_sub_user", fk_sub_user);
        values.put("server_date", " ");
        values.put("fk_category", fk_category);
        values.put("date", date);
        values.put("time", time);
        values.put("local_delete", 0);
        int day = functions.getDayInteger(date);
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);
        String idx = functions.getDateIdx(date, time);
        int week = functions.getWeekNumber(date);
        int fortnight = functions.getBiWeekInteger(date);
        values.put("date_idx", idx);
        values.put("day", day);
        values.put("week", week);
        values.put("fortnight", fortnight);
        values.put("month", month);
        values.put("year", year);
        insertValues("movements", values);
    }

    // Server upsert keyed by fk_user. Since the lookup filters on fk_user, fk_user2 equals the
    // argument, so the renumber-and-insert branch runs only when fk_user is 0. Otherwise the row
    // is updated when server_date differs.
    public void insertPreferences(int fk_user, int fk_sub_user, int symbol_side, int show_symbol, int show_iso_code, int decimal_format, int decimal_number, int date_format, int time_format, String serverDate) {

        ContentValues values = new ContentValues();
        values.put("fk_user", fk_user);
        values.put("fk_sub_user", fk_sub_user);
        values.put("symbol_side", symbol_side);
        values.put("decimal_format", decimal_format);
        values.put("show_symbol", show_symbol);
        values.put("show_iso_code", show_iso_code);
        values.put("decimal_number", decimal_number);
        values.put("date_format", date_format);
        values.put("time_format", time_format);
        values.put("server_date", serverDate);
        String sql = "SELECT * from preferences WHERE fk_user = " + fk_user;
        Cursor cursor = getCursor(sql);
        if (cursor.moveToFirst()) {
            int fk_user2 = getInteger(cursor, "fk_user");
            String sql2 = "fk_user = " + fk_user + " AND server_date != '" + serverDate + "'";
            String sql3 = "UPDATE preferences SET pk_preference = ";
            if (fk_user2 == 0) {
                int max = getMax("preferences", "pk_preference");
                sql3 = sql3 + max + " WHERE fk_user = " + fk_user;
                SQLiteDatabase db = getWritableDatabase();
                db.execSQL(sql3);
                insertValues("preferences", values);
            } else {
                updateValues("preferences", values, sql2);
            }
        } else {
            insertValues("preferences", values);
        }
        cursor.close();
    }

    // Creates a movement from project and category names in the current subscription; a name that
    // is not found becomes key 0. The owner is the pk user from Utilities, with no sub-user.
    public void insertMovement(double amount, String sign, String detail, String date, String time, String category, String project) {
        Log.i(TAG, "insertMovement()");
        String sql = "SELECT * FROM projects WHERE fk_subscription = " + getFkSubscription() + " AND project_name = ?";
        Cursor cursor = getCursor(sql, project);
        int pk_project;
        if (cursor.moveToFirst()) {
            pk_project = getInteger(cursor, "pk_project");
        } else {
            pk_project = 0;
        }
        cursor.close();

        int pk_category = 0;
        String sql2 = "SELECT * FROM categories c WHERE fk_subscription = " + getFkSubscription() + " AND " + "category_name = ?";
        Cursor cursorC = getCursor(sql2, category);
        if (cursorC.moveToFirst()) {
            pk_category = getInteger(cursorC, "pk_category");
        }
        cursorC.close();
        int max = getMaxPk("movements", "pk_movement");
        ContentValues values = new ContentValues();
        values.put("pk_movement", max);
        values.put("amount", amount);
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("fk_project", pk_project);
        values.put("fk_user", new Utilities(context).getPkUser());
        values.put("fk_sub_user", 0);
        values.put("server_date", " ");
        values.put("fk_category", pk_category);
        values.put("date", date);
        values.put("time", time);
        values.put("local_delete", 0);
        int day = functions.getDayInteger(date);
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);
        String idx = functions.getDateIdx(date, time);
        int week = functions.getWeekNumber(date);
        int fortnight = functions.getBiWeekInteger(date);
        values.put("date_idx", idx);
        values.put("day", day);
        values.put("week", week);
        values.put("fortnight", fortnight);
        values.put("month", month);
        values.put("year", year);
        String sql3 = "SELECT * FROM movements WHERE date_idx = '" + idx + "'";
        cursor = getCursor(sql3);
        // date_idx, built from date and time, is used as a uniqueness check, so a second movement
        // with the same date_idx is not inserted.
        if (!cursor.moveToFirst()) {
            insertValues("movements", values);
        }
        cursor.close();
    }
}
