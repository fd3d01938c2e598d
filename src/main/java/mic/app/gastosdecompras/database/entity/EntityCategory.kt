/*
 * Room entity for the categories table, owned by a subscription through a cascading foreign key,
 * so deleting the subscription or changing its key deletes or rekeys its categories. It is filled
 * in three ways: by Room, from a cursor through Room's column readers, and from a JSONObject
 * through the Services getters. json() writes it back out.
 */
package mic.app.gastosdecompras.database.entity

import android.database.Cursor
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import mic.app.gastosdecompras.database.Room
import mic.app.gastosdecompras.json.Services
import org.json.JSONObject

/**
 * sign is "+" for an income category and "-" for an expense one.
 */
@Entity(
    tableName = "categories",
    foreignKeys = [
        ForeignKey(
            entity = EntitySubscription::class,
            childColumns = ["fk_subscription"],
            parentColumns = ["pk_subscription"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE
        )
    ]
) class EntityCategory : Services {

    /**
     * autoGenerate treats 0 as unset, so a category inserted with pkCategory 0 gets the next key.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "pk_category")
    var pkCategory: Int = 0

    @ColumnInfo(name = "category_name")
    var categoryName: String? = ""

    @ColumnInfo(name = "sign")
    var sign: String? = ""

    @ColumnInfo(name = "server_date")
    var serverDate: String? = null

    /**
     * A nonzero value hides the category from getBySubscription and getBySign, while the row stays
     * in the table.
     */
    @ColumnInfo(name = "deleted")
    var deleted: Int = 0

    @ColumnInfo(name = "fk_subscription", index = true)
    var fkSubscription: Int = 0

    @ColumnInfo(name = "local_update")
    var localUpdate: Int = 0

    constructor() : super()

    constructor(categoryName: String, sign: String?) : super() {
        this.categoryName = categoryName
        this.sign = sign
    }

    constructor(cursor: Cursor) : super() {
        pkCategory = Room.getInt(cursor, "pk_category")
        categoryName = Room.getString(cursor, "category_name")
        sign = Room.getString(cursor, "sign")
        serverDate = Room.getString(cursor, "server_date")
        deleted = Room.getInt(cursor, "deleted")
        fkSubscription = Room.getInt(cursor, "fk_subscription")
        localUpdate = Room.getInt(cursor, "local_update")
    }

    /**
     * localUpdate is not read from JSON, so a category built this way keeps 0.
     */
    constructor(json: JSONObject) : super() {
        pkCategory = getInt(json, "pk_category")
        categoryName = getString(json, "category_name")
        sign = getString(json, "sign")
        serverDate = getString(json, "server_date")
        deleted = getInt(json, "deleted")
        fkSubscription = getInt(json, "fk_subscription")
    }

    /**
     * The object carries pk_category only when update is true, and localUpdate is never written.
     */
    fun json(update: Boolean): JSONObject = JSONObject().apply {
        if (update) put("pk_category", pkCategory)
        put("category_name", categoryName)
        put("sign", sign)
        put("deleted", deleted)
        put("fk_subscription", fkSubscription)
        put("server_date", serverDate)
    }
}
