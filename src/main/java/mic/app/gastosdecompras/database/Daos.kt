/*
 * Declares the Room DAOs for the app's eight tables. Each one extends DaoBase, which gives it
 * insert, update, delete and upsert, and adds its own reads, returning a nullable single row or a
 * list. Most reads of projects, categories and movements skip rows flagged deleted or
 * local_delete, while getPending() collects the rows carrying local change flags. max() returns
 * the highest key, or 0 for an empty table.
 */
package mic.app.gastosdecompras.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import mic.app.gastosdecompras.database.entity.EntityCategory
import mic.app.gastosdecompras.database.entity.EntityCurrency
import mic.app.gastosdecompras.database.entity.EntityMovement
import mic.app.gastosdecompras.database.entity.EntityPreference
import mic.app.gastosdecompras.database.entity.EntityProject
import mic.app.gastosdecompras.database.entity.EntitySubUser
import mic.app.gastosdecompras.database.entity.EntitySubscription
import mic.app.gastosdecompras.database.entity.EntityUser

/**
 * Writes shared by every table. upsert updates a row in place, so unlike REPLACE it never
 * cascades a delete to the children.
 */
interface DaoBase<T> {
    @Insert
    fun insert(entity: T)

    /**
     * Room inserts the whole list in one transaction, so a single conflicting row rolls back all
     * of them.
     */
    @Insert
    fun insert(entities: List<T>)

    /**
     * Matches rows by primary key; an entity whose key is not in the table changes nothing and
     * raises no error.
     */
    @Update
    fun update(entity: T)

    @Delete
    fun delete(entity: T)

    @Upsert
    fun upsert(entity: T)
}

@Dao
interface DaoUser : DaoBase<EntityUser> {
    @Query("SELECT * FROM users")
    fun getAll(): List<EntityUser>

    @Query("SELECT * FROM users WHERE pk_user = :pk")
    fun get(pk: Int): EntityUser?

    @Query("SELECT * FROM users WHERE email = :email LIMIT 1")
    fun getByEmail(email: String): EntityUser?

    @Query("DELETE FROM users")
    fun deleteAll()
}

@Dao
interface DaoSubscription : DaoBase<EntitySubscription> {
    @Query("SELECT * FROM subscriptions")
    fun getAll(): List<EntitySubscription>

    @Query("SELECT * FROM subscriptions WHERE pk_subscription = :pk")
    fun get(pk: Int): EntitySubscription?

    @Query("SELECT * FROM subscriptions WHERE fk_user = :fkUser LIMIT 1")
    fun getByUser(fkUser: Int): EntitySubscription?
}

/**
 * A preference row belongs either to a user alone, with fk_sub_user null, or to a sub user, and
 * getByUser and getBySubUser keep the two apart.
 */
@Dao
interface DaoPreference : DaoBase<EntityPreference> {
    @Query("SELECT * FROM preferences")
    fun getAll(): List<EntityPreference>

    @Query("SELECT * FROM preferences WHERE pk_preference = :pk")
    fun getPk(pk: Int): EntityPreference?

    /** The default preference, only while user 0 exists to own it. */
    @Query("SELECT * FROM preferences WHERE pk_preference = 0 AND EXISTS (SELECT 1 FROM users WHERE pk_user = 0)")
    fun getUser(): EntityPreference?

    @Query("SELECT * FROM preferences WHERE fk_user = :fkUser AND fk_sub_user IS NULL LIMIT 1")
    fun getByUser(fkUser: Int): EntityPreference?

    @Query("SELECT * FROM preferences WHERE fk_sub_user = :fkSubUser LIMIT 1")
    fun getBySubUser(fkSubUser: Int): EntityPreference?

    @Query("SELECT IFNULL(MAX(pk_preference), 0) FROM preferences")
    fun max(): Int
}

@Dao
interface DaoCurrency : DaoBase<EntityCurrency> {
    /**
     * Ordered by key, so the list follows the order in which Room.getCurrencies numbers the
     * defaults.
     */
    @Query("SELECT * FROM currencies ORDER BY pk_currency")
    fun getAll(): List<EntityCurrency>

    @Query("SELECT * FROM currencies WHERE pk_currency = :pk")
    fun get(pk: Int): EntityCurrency?
}

@Dao
interface DaoSubUser : DaoBase<EntitySubUser> {
    @Query("SELECT * FROM sub_users")
    fun getAll(): List<EntitySubUser>

    @Query("SELECT * FROM sub_users WHERE pk_sub_user = :pk")
    fun get(pk: Int): EntitySubUser?

    @Query("SELECT * FROM sub_users WHERE pk_sub_user = :pk AND email = :email")
    fun get(pk: Int, email: String): EntitySubUser?

    @Query("SELECT * FROM sub_users WHERE email = :email LIMIT 1")
    fun getByEmail(email: String): EntitySubUser?

    @Query("SELECT * FROM sub_users WHERE email = :email AND pk_sub_user != :pk LIMIT 1")
    fun getAnotherUser(pk: Int, email: String): EntitySubUser?

    @Query("SELECT * FROM sub_users WHERE fk_subscription = :fkSubscription")
    fun getBySubscription(fkSubscription: Int): List<EntitySubUser>

    /**
     * IFNULL turns the NULL that MAX gives on an empty table into 0; for example, keys 1, 2 and 5
     * give 5.
     */
    @Query("SELECT IFNULL(MAX(pk_sub_user), 0) FROM sub_users")
    fun max(): Int
}

@Dao
interface DaoProject : DaoBase<EntityProject> {
    @Query("SELECT * FROM projects")
    fun getAll(): List<EntityProject>

    @Query("SELECT * FROM projects WHERE pk_project = :pk")
    fun get(pk: Int): EntityProject?

    @Query("SELECT * FROM projects WHERE project_name = :name AND fk_subscription = :fkSubscription LIMIT 1")
    fun get(name: String, fkSubscription: Int): EntityProject?

    @Query("SELECT * FROM projects WHERE project_name = :name AND fk_subscription = :fkSubscription AND deleted = 0 LIMIT 1")
    fun getValidate(name: String, fkSubscription: Int): EntityProject?

    @Query("SELECT * FROM projects WHERE fk_subscription = :fkSubscription AND deleted = 0 ORDER BY pk_project")
    fun getBySubscription(fkSubscription: Int): List<EntityProject>

    /**
     * LIMIT 1 returns one row even if several are flagged. select() sets selected to 1 on the
     * given key and 0 on every other project in the table, whatever its subscription. So after it
     * runs, at most one row holds 1, and none does if the key is absent.
     */
    @Query("SELECT * FROM projects WHERE fk_subscription = :fkSubscription AND selected = 1 AND deleted = 0 LIMIT 1")
    fun getSelected(fkSubscription: Int): EntityProject?

    @Query("UPDATE projects SET selected = CASE WHEN pk_project = :pk THEN 1 ELSE 0 END")
    fun select(pk: Int)

    /**
     * Returns rows flagged for local update or delete, deleted ones included, unlike the other
     * project reads.
     */
    @Query("SELECT * FROM projects WHERE local_update = 1 OR local_delete = 1")
    fun getPending(): List<EntityProject>
}

@Dao
interface DaoCategory : DaoBase<EntityCategory> {
    @Query("SELECT * FROM categories")
    fun getAll(): List<EntityCategory>

    @Query("SELECT * FROM categories WHERE pk_category = :pk")
    fun get(pk: Int): EntityCategory?

    @Query("SELECT * FROM categories WHERE fk_subscription = :fkSubscription AND category_name = :name AND sign = :sign LIMIT 1")
    fun getByName(fkSubscription: Int, name: String, sign: String?): EntityCategory?

    @Query("SELECT * FROM categories WHERE fk_subscription = :fkSubscription AND deleted = 0")
    fun getBySubscription(fkSubscription: Int): List<EntityCategory>

    /**
     * COLLATE NOCASE sorts names without regard to case; for example, "bills" comes before "Car",
     * while a plain sort would put "Car" first.
     */
    @Query("SELECT * FROM categories WHERE fk_subscription = :fkSubscription AND sign = :sign AND deleted = 0 ORDER BY category_name COLLATE NOCASE")
    fun getBySign(fkSubscription: Int, sign: String): List<EntityCategory>

    /**
     * Only local_update is checked, since categories have no local_delete column.
     */
    @Query("SELECT * FROM categories WHERE local_update = 1")
    fun getPending(): List<EntityCategory>
}

@Dao
interface DaoMovement : DaoBase<EntityMovement> {
    @Query("SELECT * FROM movements")
    fun getAll(): List<EntityMovement>

    @Query("SELECT * FROM movements WHERE pk_movement = :pk")
    fun get(pk: Int): EntityMovement?

    @Query("SELECT * FROM movements WHERE fk_project = :pkProject AND local_delete = 0 ORDER BY date_idx DESC")
    fun getList(pkProject: Int): List<EntityMovement>

    /**
     * Same as the one-argument getList but narrowed to one sign, "+" or "-"; rows flagged
     * local_delete are left out.
     */
    @Query("SELECT * FROM movements WHERE fk_project = :pkProject AND sign = :sign AND local_delete = 0 ORDER BY date_idx DESC")
    fun getList(pkProject: Int, sign: String): List<EntityMovement>

    @Query("SELECT * FROM movements WHERE local_update = 1 OR local_delete = 1")
    fun getPending(): List<EntityMovement>

    /**
     * The join reaches each movement through its project, so this returns every movement of the
     * subscription, local_delete ones included.
     */
    @Query("SELECT m.* FROM movements m JOIN projects p ON p.pk_project = m.fk_project WHERE p.fk_subscription = :fkSubscription")
    fun getBySubscription(fkSubscription: Int): List<EntityMovement>
}
