/*
 * Maps the users table as a Room row, the parent that the subscription foreign key cascades from.
 * It is read from a Cursor row or a server JSONObject and sent back by json() with the column
 * names as keys. The JSON side carries no password in either direction, and local_update exists
 * only on the device.
 */
package mic.app.gastosdecompras.database.entity

import android.database.Cursor
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import mic.app.gastosdecompras.database.Room
import mic.app.gastosdecompras.json.Services
import org.json.JSONObject

/**
 * User 0 is the local user of an install without an account; deleting a user cascades to all its data.
 */
@Entity(tableName = "users")
class EntityUser : Services {

    /**
     * The key is not generated: it comes from the server object or the cursor, and a new instance
     * starts at 0.
     */
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "pk_user")
    var pkUser: Int = 0

    @ColumnInfo(name = "email")
    var email: String? = ""

    @ColumnInfo(name = "name")
    var name: String? = ""

    @ColumnInfo(name = "password")
    var password: String? = ""

    @ColumnInfo(name = "license")
    var license: String? = ""

    @ColumnInfo(name = "country_code")
    var countryCode: String? = ""

    @ColumnInfo(name = "city")
    var city: String? = ""

    @ColumnInfo(name = "server_date")
    var serverDate: String? = null

    // 68 is USD in the default currency list
    @ColumnInfo(name = "fk_currency")
    var fkCurrency: Int = 68

    @ColumnInfo(name = "local_update")
    var localUpdate: Int = 0

    constructor() : super()

    /**
     * This is the only constructor that fills password and localUpdate; the JSON one leaves them
     * at "" and 0.
     */
    constructor(cursor: Cursor) : super() {
        pkUser = Room.getInt(cursor, "pk_user")
        email = Room.getString(cursor, "email")
        name = Room.getString(cursor, "name")
        password = Room.getString(cursor, "password")
        license = Room.getString(cursor, "license")
        countryCode = Room.getString(cursor, "country_code")
        city = Room.getString(cursor, "city")
        serverDate = Room.getString(cursor, "server_date")
        fkCurrency = Room.getInt(cursor, "fk_currency")
        localUpdate = Room.getInt(cursor, "local_update")
    }

    constructor(json: JSONObject) : super() {
        pkUser = getInt(json, "pk_user")
        email = getString(json, "email")
        name = getString(json, "name")
        license = getString(json, "license")
        countryCode = getString(json, "country_code")
        city = getString(json, "city")
        serverDate = getString(json, "server_date")
        fkCurrency = getInt(json, "fk_currency")
    }

    /**
     * update true adds pk_user. A null field, serverDate for example, leaves its key out, because
     * JSONObject.put with null removes the mapping.
     */
    fun json(update: Boolean): JSONObject = JSONObject().apply {
        if (update) put("pk_user", pkUser)
        put("email", email)
        put("name", name)
        put("license", license)
        put("country_code", countryCode)
        put("city", city)
        put("fk_currency", fkCurrency)
        put("server_date", serverDate)
    }
}
