/*
 * Copies each table of the older cursor-based database (DatabaseV2) into Room, one table at a
 * time, and seeds default rows when a legacy table is empty. Constructing the class runs the whole
 * migration. Each private migrate step reads its table through the shared cursor field, writes
 * into Room, closes the cursor and then calls its listener. The companion functions chain the
 * steps, so each step opens the cursor only after the previous one has closed it. The last step
 * sets a shared-preferences flag and reports completion to the listener passed in.
 */
package mic.app.gastosdecompras.database

import android.content.Context
import android.database.Cursor
import android.util.Log
import mic.app.gastosdecompras.database.entity.EntityCategory
import mic.app.gastosdecompras.database.entity.EntityCurrency
import mic.app.gastosdecompras.database.entity.EntityMovement
import mic.app.gastosdecompras.database.entity.EntityPreference
import mic.app.gastosdecompras.database.entity.EntityProject
import mic.app.gastosdecompras.database.entity.EntitySubUser
import mic.app.gastosdecompras.database.entity.EntitySubscription
import mic.app.gastosdecompras.database.entity.EntityUser
import mic.app.gastosdecompras.files.DatabaseV2
import mic.app.gastosdecompras.json.Services
import mic.app.gastosdecompras.utils.Functions
import mic.app.gastosdecompras.utils.Utilities

/**
 * The constructor does all the work, so the Room writes happen on whichever thread creates the
 * object, and listener.onFinish fires before the constructor returns.
 */
class MigrateCursorToRoom(val context: Context, var listener: Services.OnFinished) : Services() {

    /**
     * Every step reassigns this one cursor and closes it before calling its listener, so two steps
     * must never run at the same time.
     */
    private lateinit var cursor: Cursor
    private var database = DatabaseV2(context)
    private var utilities = Utilities(context)
    private var room = Room.database(context)
    private val TAG = "MIGRATE_CURSOR_TO_ROOM"
    /**
     * Only written at the very end, when the "migrationCursorToRoom" flag is set after movements
     * are migrated.
     */
    private var sharedPreferences = Functions(context).getSharedPreferences()

    /**
     * When the class is initialized, the class gains control of migrating the information from the cursor to Room.
     */
    init {
        migrateInformation()
    }

    /**
     * The tables are migrated one after another, each one once the previous has finished.
     * Movements go last and get a default project and category created if theirs are missing.
     */
    private fun migrateInformation(){
        // Each step calls its callback synchronously when done. Later tables point at earlier
        // ones: sub users and projects need subscriptions, preferences need users and sub users,
        // and movements need projects, categories and subscriptions.
        database.verifyColumns()
        migrateCurrency(MigrationFinishedListener(this, 0))
    }

    /**
     * Each step's MigrationFinishedListener starts the next step, in the order of migrateInformation.
     */
    companion object {
        @JvmStatic
        fun onCurrencyMigrated(migrator: MigrateCursorToRoom, done: Boolean?) =
            migrator.migrateUser(MigrationFinishedListener(migrator, 3))

        @JvmStatic
        fun onUserMigrated(migrator: MigrateCursorToRoom, done: Boolean?) =
            migrator.migrateSubscription(MigrationFinishedListener(migrator, 4))

        @JvmStatic
        fun onSubscriptionMigrated(migrator: MigrateCursorToRoom, done: Boolean?) =
            migrator.migrateSubUser(MigrationFinishedListener(migrator, 5))

        @JvmStatic
        fun onPreferenceMigrated(migrator: MigrateCursorToRoom, done: Boolean?) =
            migrator.migrateProject(MigrationFinishedListener(migrator, 6))

        @JvmStatic
        fun onSubUserMigrated(migrator: MigrateCursorToRoom, done: Boolean?) =
            migrator.migratePreference(MigrationFinishedListener(migrator, 7))

        @JvmStatic
        fun onProjectMigrated(migrator: MigrateCursorToRoom, done: Boolean?) =
            migrator.migrateCategory(MigrationFinishedListener(migrator, 1))

        @JvmStatic
        fun onCategoryMigrated(migrator: MigrateCursorToRoom, done: Boolean?) =
            migrator.migrateMovement(MigrationFinishedListener(migrator, 2))

        @JvmStatic
        fun onMovementMigrated(migrator: MigrateCursorToRoom, done: Boolean?) {
            // The flag is saved with apply(), which writes asynchronously, before the outer
            // listener is told the migration finished.
            migrator.sharedPreferences.edit().putBoolean("migrationCursorToRoom", true).apply()
            migrator.listener.onFinish(true)
        }
    }

    /**
     * Rows are compared by pkCurrency against the snapshot read before the loop. If Room already
     * holds currencies 1 and 2 and the legacy table has 1, 2 and 3, only 3 is inserted, all in one
     * batch.
     */
    private fun migrateCurrency(listener: OnFinished) {
        cursor = database.getCursor("SELECT * FROM currencies")
        val currenciesRegistered = room.DaoCurrency().getAll()
        if (cursor.count > 0) { // If we have data in cursor, we migrate it
            val newCurrencies = ArrayList<EntityCurrency>()
            while (cursor.moveToNext()){
                val currency = EntityCurrency(cursor)
                val checkNewCurrency = currenciesRegistered.filter { it.pkCurrency == currency.pkCurrency}
                if (checkNewCurrency.isEmpty()){
                    newCurrencies.add(currency)
                }
            }
            room.DaoCurrency().insert(newCurrencies)
        } else { // Else, we add the default currencies
            // The defaults from Room.getCurrencies() are inserted without checking what Room
            // already holds.
            val currencies = Room.getCurrencies()
            room.DaoCurrency().insert(currencies)
        }
        cursor.close()
        listener.onFinish(true)
    }

    /**
     * Legacy users whose pkUser is already in Room are skipped, not updated. A blank EntityUser is
     * created only when both the legacy table and Room have no users.
     */
    private fun migrateUser(listener: OnFinished) {
        Log.i(TAG, "migrateUser: ")
        cursor = database.getCursor("SELECT * FROM users")
        val usersRegistered = room.DaoUser().getAll()
        if (cursor.count > 0) {
            while (cursor.moveToNext()){
                val user = EntityUser(cursor)
                val checkUserExist = usersRegistered.filter { it.pkUser == user.pkUser }
                if (checkUserExist.isEmpty()){
                    room.DaoUser().insert(user)
                }
            }
        } else if (usersRegistered.isEmpty()) {
            val user = EntityUser()
            room.DaoUser().insert(user)
        }
        cursor.close()
        listener.onFinish(true)
    }

    /**
     * The same skip-if-present rule as users applies. When both sides are empty, a default
     * subscription with fkUser 0 is inserted so later steps have one to attach to.
     */
    private fun migrateSubscription(listener: OnFinished) {
        Log.i(TAG, "migrateSubscription: ")
        cursor = database.getCursor("SELECT * FROM subscriptions")
        val subscriptionsRegistered = room.DaoSubscription().getAll()
        if (cursor.count > 0) {
            while (cursor.moveToNext()){
                val subscription = EntitySubscription(cursor)
                val checkSubscriptionExist = subscriptionsRegistered.filter { it.pkSubscription == subscription.pkSubscription }
                if (checkSubscriptionExist.isEmpty()){
                    room.DaoSubscription().insert(subscription)
                }
            }
        } else {
            if (subscriptionsRegistered.isEmpty()) {
                val subscription = EntitySubscription()
                subscription.fkUser = 0
                room.DaoSubscription().insert(subscription)
            }
        }
        cursor.close()
        listener.onFinish(true)
    }

    /**
     * Here the empty-table fallback checks only for a preference with pk 0. Any other preference
     * rows in Room do not stop the default, with fkUser 0, from being inserted.
     */
    private fun migratePreference(listener: OnFinished) {
        cursor = database.getCursor("SELECT * FROM preferences")
        val preferencesRegistered = room.DaoPreference().getAll()
        if (cursor.count > 0) {
            while (cursor.moveToNext()){
                val preference = EntityPreference(cursor)
                val checkPreferenceExist = preferencesRegistered.filter { it.pkPreference == preference.pkPreference }
                if (checkPreferenceExist.isEmpty()){
                    room.DaoPreference().insert(preference)
                }
            }
        } else {
            val preferenceEntity = room.DaoPreference().getPk(0)
            if (preferenceEntity == null) {
                val preference = EntityPreference()
                preference.fkUser = 0
                room.DaoPreference().insert(preference)
            }
        }
        cursor.close()
        listener.onFinish(true)
    }

    /**
     * Unlike the other tables, an empty legacy sub_users table creates no default row.
     */
    private fun migrateSubUser(listener: OnFinished) {
        cursor = database.getCursor("SELECT * FROM sub_users")
        val subUsersRegistered = room.DaoSubUser().getAll()
        if (cursor.count > 0) {
            while (cursor.moveToNext()){
                val subUser = EntitySubUser(cursor)
                val checkSubUserExist = subUsersRegistered.filter { it.pkSubUser == subUser.pkSubUser }
                if (checkSubUserExist.isEmpty()){
                    room.DaoSubUser().insert(subUser)
                }
            }
        }
        cursor.close()
        listener.onFinish(true)
    }

    /**
     * Projects are matched one by one by pkProject. A project already in Room is overwritten with
     * the legacy values instead of being skipped.
     */
    private fun migrateProject(listener: OnFinished) {
        Log.i(TAG, "migrateProject: ")
        cursor = database.getCursor("SELECT * FROM projects")
        if (cursor.count > 0){
            while (cursor.moveToNext()){
                val project = EntityProject(cursor)
                val checkProjectExists = room.DaoProject().get(project.pkProject)
                if (checkProjectExists != null){
                    room.DaoProject().update(project)
                } else {
                    // A new project whose fkSubscription is not in Room first gets a default
                    // EntitySubscription inserted. Whatever key that row receives, the project
                    // keeps its own fkSubscription.
                    val checkSubscriptionExist = room.DaoSubscription().get(project.fkSubscription)
                    if (checkSubscriptionExist == null){
                        val subscription = EntitySubscription()
                        room.DaoSubscription().insert(subscription)
                    }
                    room.DaoProject().insert(project)
                }
            }
        } else {
            // With no legacy projects, defaults are built for the subscription that utilities
            // reports as current.
            val projects = Room.getProjects(context, utilities.getFkSubscription())
            room.DaoProject().insert(projects)
        }
        cursor.close()
        listener.onFinish(true)
    }

    /**
     * Categories follow the project rule: update when pkCategory exists, insert otherwise, and
     * fall back to defaults for the current subscription when the legacy table is empty.
     */
    private fun migrateCategory(listener: OnFinished) {
        Log.i(TAG, "migrateCategory: ")
        cursor = database.getCursor("SELECT * FROM categories")
        if (cursor.count > 0){
            while (cursor.moveToNext()){
                val category = EntityCategory(cursor)
                val checkCategoryExists = room.DaoCategory().get(category.pkCategory)
                if (checkCategoryExists != null){
                    room.DaoCategory().update(category)
                } else {
                    room.DaoCategory().insert(category)
                }
            }
        } else {
            val categories = Room.getCategories(context, utilities.getFkSubscription())
            room.DaoCategory().insert(categories)
        }
        cursor.close()
        listener.onFinish(true)
    }

    private fun migrateMovement(listener: OnFinished) {
        Log.i(TAG, "migrateMovement:")
        // The snapshot is used only to tell whether Room already has any movement.
        cursor = database.getCursor("SELECT * FROM movements")
        val movements = room.DaoMovement().getAll()
        // The subscription is resolved once and reused for every fallback row created in the loop.
        var subscription = room.DaoSubscription().get(utilities.getFkSubscription())
        // The subscription of the fallback "project0" and "category0".
        var fkSubscription : Int? = subscription?.pkSubscription

        // Movements are copied only when Room has none at all. Once a single movement exists, a
        // later run copies nothing from this table.
        if (cursor.count > 0 && movements.isEmpty()){
            while (cursor.moveToNext()){
                val movement = EntityMovement(cursor)
                // If the current subscription is not in Room, the subscription of the first
                // movement's fkUser is used. Once one is found, it stays for all remaining rows.
                if (subscription == null) {
                    subscription = room.DaoSubscription().getByUser(movement.fkUser)
                    fkSubscription = subscription?.pkSubscription
                }
                val checkMovementExist = room.DaoMovement().get(movement.pkMovement)
                val checkCategoryExist = room.DaoCategory().get(movement.fkCategory)
                val checkProjectExist = room.DaoProject().get(movement.fkProject)
                // A movement pointing at a project missing from Room is moved to the "project0"
                // project of the resolved subscription. For example, fkProject 7 with no project 7
                // becomes that project's pkProject.
                if (checkProjectExist == null){
                    // A subscription must have been resolved by now, because fkSubscription!!
                    // throws NullPointerException when it is null.
                    var project = room.DaoProject().get("project0", fkSubscription!!)
                    if (project == null) {
                        project = EntityProject("project0", 0.0, 0, fkSubscription!!)
                        room.DaoProject().insert(project)
                        // The new project is read back by name and subscription so the movement
                        // takes the stored row's pkProject.
                        project = room.DaoProject().get("project0", fkSubscription!!)
                        if (project != null) {
                            movement.fkProject = project.pkProject
                        }
                    } else {
                        movement.fkProject = project.pkProject
                    }
                }
                if (checkCategoryExist == null){
                    // The fallback category is looked up by subscription, name and the movement's
                    // sign. Each sign therefore gets its own "category0", and a movement whose
                    // sign has none yet creates it.
                    var category  = room.DaoCategory().getByName(fkSubscription!!, "category0", movement.sign)
                    if (category == null){
                        category = EntityCategory("category0", movement.sign)
                        category.fkSubscription = fkSubscription!!
                        room.DaoCategory().insert(category)
                        // As with the project, the inserted category is fetched again to get the
                        // pkCategory the movement should reference.
                        category = room.DaoCategory().getByName(fkSubscription!!, "category0", movement.sign)
                        if (category != null) {
                            movement.fkCategory = category.pkCategory
                        }
                    } else {
                        movement.fkCategory = category.pkCategory
                    }
                }
                // Runs after both foreign keys may have been rewritten, so the stored movement
                // always points at rows that were found or created above.
                if (checkMovementExist != null){
                    room.DaoMovement().update(movement)
                } else {
                    // New movements under a subscription whose pk is 0 are stored with localUpdate
                    // set to 0. Other subscriptions keep the value read from the cursor.
                    if (fkSubscription != null && fkSubscription == 0) {
                        movement.localUpdate = 0
                    }
                    room.DaoMovement().insert(movement)
                }
            }
        }
        cursor.close()
        listener.onFinish(true)
    }
}
