/*
 * Maps the sub_users table as a Room row tied to a subscription by a cascading foreign key. It is
 * built from a Cursor row or a server JSONObject and turned back into JSON by json(). The JSON
 * constructor reads neither password nor local_update, so on an object built from server data both
 * keep their defaults, "" and 0.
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
 * A sub user works in its owner's subscription; column_add, column_update and column_delete are
 * its permissions (1 allowed) and deleted 1 disables it.
 */
@Entity(
    tableName = "sub_users",
    foreignKeys = [
        ForeignKey(
            entity = EntitySubscription::class,
            childColumns = ["fk_subscription"],
            parentColumns = ["pk_subscription"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE
        )
    ]
) class EntitySubUser : Services {

    /**
     * Room assigns the key on insert while it is 0. The JSON constructor sets the server's value
     * instead.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "pk_sub_user")
    var pkSubUser: Int = 0

    @ColumnInfo(name = "email")
    var email: String? = ""

    @ColumnInfo(name = "password")
    var password: String? = ""

    @ColumnInfo(name = "name")
    var name: String? = ""

    @ColumnInfo(name = "deleted")
    var deleted: Int = 0

    @ColumnInfo(name = "column_add")
    var columnAdd: Int = 0

    @ColumnInfo(name = "column_update")
    var columnUpdate: Int = 0

    @ColumnInfo(name = "column_delete")
    var columnDelete: Int = 0

    @ColumnInfo(name = "fk_subscription", index = true)
    var fkSubscription: Int = 0

    @ColumnInfo(name = "server_date")
    var serverDate: String? = null

    /**
     * Starts at the same currency key as EntityUser's default; both the Cursor and the JSON
     * constructors overwrite it.
     */
    @ColumnInfo(name = "fk_currency")
    var fkCurrency: Int = 68

    /**
     * Only the Cursor constructor fills this field, and json() never sends it.
     */
    @ColumnInfo(name = "local_update")
    var localUpdate: Int = 0

    constructor() : super()

    /**
     * Reads every column, password and local_update included, unlike the JSON constructor.
     */
    constructor(cursor: Cursor) : super() {
        pkSubUser = Room.getInt(cursor, "pk_sub_user")
        email = Room.getString(cursor, "email")
        password = Room.getString(cursor, "password")
        name = Room.getString(cursor, "name")
        deleted = Room.getInt(cursor, "deleted")
        columnAdd = Room.getInt(cursor, "column_add")
        columnUpdate = Room.getInt(cursor, "column_update")
        columnDelete = Room.getInt(cursor, "column_delete")
        fkSubscription = Room.getInt(cursor, "fk_subscription")
        serverDate = Room.getString(cursor, "server_date")
        fkCurrency = Room.getInt(cursor, "fk_currency")
        localUpdate = Room.getInt(cursor, "local_update")
    }

    constructor(json: JSONObject) : super() {
        pkSubUser = getInt(json, "pk_sub_user")
        email = getString(json, "email")
        name = getString(json, "name")
        deleted = getInt(json, "deleted")
        columnAdd = getInt(json, "column_add")
        columnUpdate = getInt(json, "column_update")
        columnDelete = getInt(json, "column_delete")
        fkSubscription = getInt(json, "fk_subscription")
        serverDate = getString(json, "server_date")
        fkCurrency = getInt(json, "fk_currency")
    }

    /**
     * After the key or password, every call writes email, name, the three permission flags,
     * subscription, currency and server_date. A null among them leaves its key out.
     */
    fun json(update: Boolean): JSONObject = JSONObject().apply {
        // The password travels only with a new sub user; updates never carry it.
        if (update) put("pk_sub_user", pkSubUser) else put("password", password)
        put("email", email)
        put("name", name)
        put("deleted", deleted)
        put("column_add", columnAdd)
        put("column_update", columnUpdate)
        put("column_delete", columnDelete)
        put("fk_subscription", fkSubscription)
        put("fk_currency", fkCurrency)
        put("server_date", serverDate)
    }
}
