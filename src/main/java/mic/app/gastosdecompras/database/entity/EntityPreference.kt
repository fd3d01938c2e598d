/*
 * Room entity for one owner's display preferences (currency symbol placement and visibility,
 * decimal, date and time formats), tied by cascading foreign keys to either a user or a sub user.
 * Instances start from defaults, from an owner key, from a database cursor or from a JSON object
 * read through the Services helpers. json() turns them back into JSON. The keyed, cursor and JSON
 * constructors each set only one of the two owner keys, and json() likewise writes only one.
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

@Entity(
    tableName = "preferences",
    foreignKeys = [
        ForeignKey(
            entity = EntityUser::class,
            childColumns = ["fk_user"],
            parentColumns = ["pk_user"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE
        ),

        ForeignKey(
            entity = EntitySubUser::class,
            childColumns = ["fk_sub_user"],
            parentColumns = ["pk_sub_user"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE
        )
    ]
) class EntityPreference : Services {

    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "pk_preference")
    var pkPreference: Int = 0

    /**
     * Nullable so a sub user's row can leave it empty; deleting or renumbering the referenced user
     * cascades to this row.
     */
    @ColumnInfo(name = "fk_user")
    var fkUser: Int? = null

    /**
     * The same cascade applies through the sub user table.
     */
    @ColumnInfo(name = "fk_sub_user")
    var fkSubUser: Int? = null

    @ColumnInfo(name = "symbol_side")
    var symbolSide: Int = 0

    @ColumnInfo(name = "show_symbol")
    var showSymbol: Int = 1

    @ColumnInfo(name = "show_isocode")
    var showIsoCode: Int = 0

    @ColumnInfo(name = "decimal_format")
    var decimalFormat: Int = 0

    @ColumnInfo(name = "decimal_number")
    var decimalNumber: Int = 2

    @ColumnInfo(name = "date_format")
    var dateFormat: Int = 1

    @ColumnInfo(name = "time_format")
    var timeFormat: Int = 1

    /**
     * No constructor reads it and json() never writes it, so it keeps 0 unless assigned directly.
     */
    @ColumnInfo(name = "local_update")
    var localUpdate: Int = 0

    @ColumnInfo(name = "server_date")
    var serverDate: String? = null

    constructor() : super()

    /**
     * The flag picks which key receives pk: (false, 7) gives fkSubUser 7 with fkUser left null.
     */
    constructor(
        isOwner: Boolean,
        pk: Int
    ) : super() {
        if (isOwner) {
            fkUser = pk
        } else {
            fkSubUser = pk
        }
    }

    constructor(cursor: Cursor) : super() {
        pkPreference = Room.getInt(cursor, "pk_preference")
        // A value of 0 means no sub user. As in the other constructors, exactly one owner key is
        // set: a sub user's row keeps fkUser null.
        val subUser = Room.getInt(cursor, "fk_sub_user")
        if (subUser != 0) {
            fkSubUser = subUser
        } else {
            fkUser = Room.getInt(cursor, "fk_user")
        }
        symbolSide = Room.getInt(cursor, "symbol_side")
        showSymbol = Room.getInt(cursor, "show_symbol")
        showIsoCode = Room.getInt(cursor, "show_iso_code")
        decimalFormat = Room.getInt(cursor, "decimal_format")
        decimalNumber = Room.getInt(cursor, "decimal_number")
        dateFormat = Room.getInt(cursor, "date_format")
        timeFormat = Room.getInt(cursor, "time_format")
        serverDate = Room.getString(cursor, "server_date")
    }

    /**
     * org.json's isNull is also true when the key is missing, so {"fk_user":3} yields fkUser 3 and
     * fkSubUser null.
     */
    constructor(json: JSONObject) : super() {
        pkPreference = getInt(json, "pk_preference")
        if (json.isNull("fk_sub_user")) {
            fkUser = getInt(json, "fk_user")
        } else {
            fkSubUser = getInt(json, "fk_sub_user")
        }
        symbolSide = getInt(json, "symbol_side")
        showSymbol = getInt(json, "show_symbol")
        showIsoCode = getInt(json, "show_isocode")
        decimalFormat = getInt(json, "decimal_format")
        decimalNumber = getInt(json, "decimal_number")
        dateFormat = getInt(json, "date_format")
        timeFormat = getInt(json, "time_format")
        serverDate = getString(json, "server_date")
    }

    /**
     * When update is true, pk_preference is included; when false, it is left out. A non-null
     * fkUser wins, otherwise fk_sub_user is written. Putting a null value with org.json removes
     * the key, so a default-built entity emits neither owner key and a null serverDate drops
     * server_date.
     */
    fun json(update: Boolean): JSONObject = JSONObject().apply {
        if(update) put("pk_preference", pkPreference)
        val fkUser = this@EntityPreference.fkUser
        if (fkUser != null) {
            put("fk_user", fkUser)
        } else {
            put("fk_sub_user", fkSubUser)
        }
        put("symbol_side", symbolSide)
        put("show_symbol", showSymbol)
        put("show_isocode", showIsoCode)
        put("decimal_format", decimalFormat)
        put("decimal_number", decimalNumber)
        put("time_format", timeFormat)
        put("date_format", dateFormat)
        put("server_date", serverDate)
    }

    /**
     * Lists every column except localUpdate.
     */
    override fun toString(): String =
        "EntityPreference(pkPreference=$pkPreference, fkUser=$fkUser, fkSubUser=$fkSubUser, " +
            "symbolSide=$symbolSide, showSymbol=$showSymbol, showIsoCode=$showIsoCode, " +
            "decimalFormat=$decimalFormat, decimalNumber=$decimalNumber, dateFormat=$dateFormat, " +
            "timeFormat=$timeFormat, serverDate=$serverDate)"
}
