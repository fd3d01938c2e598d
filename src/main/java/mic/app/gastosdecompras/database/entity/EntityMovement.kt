/*
 * Maps the movements table as a Room row tied to a project and a category. Deleting or renumbering
 * either parent deletes or renumbers its movements through the CASCADE foreign keys. Besides the
 * date text, the row keeps day, week, fortnight, month and year as separate integers, filled by
 * whoever builds it. A movement comes from values, a Cursor row or a server JSONObject, and json()
 * writes it back with the column names as keys. local_update and local_delete are read only from
 * the database: the JSON constructor leaves them at 0 and json() never writes them.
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
 * One income ("+") or expense ("-") of a project. date is "yyyy/MM/dd", hour is stored in the
 * "time" column ("09:15 am" or "14:30 hrs") and date_idx is the key that sorts by both.
 */
@Entity(
    tableName = "movements",
    foreignKeys = [
        ForeignKey(
            entity = EntityProject::class,
            childColumns = ["fk_project"],
            parentColumns = ["pk_project"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = EntityCategory::class,
            childColumns = ["fk_category"],
            parentColumns = ["pk_category"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE
        )
    ]
) class EntityMovement : Services {

    /**
     * With autoGenerate, leaving the key at 0 lets Room assign the next key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "pk_movement")
    var pkMovement: Int = 0

    @ColumnInfo(name = "amount")
    var amount: Double = 0.0

    /**
     * FragmentHome adds amount to the balance only when sign is exactly "+". It subtracts the
     * amount for any other sign, an empty or null one included.
     */
    @ColumnInfo(name = "sign")
    var sign: String? = ""

    @ColumnInfo(name = "detail")
    var detail: String? = ""

    @ColumnInfo(name = "date_idx")
    var dateIdx: String? = ""

    @ColumnInfo(name = "date")
    var date: String? = ""

    /**
     * The property is named hour, but the column and the JSON key are both "time", so queries and
     * server objects use that name.
     */
    @ColumnInfo(name = "time")
    var hour: String? = ""

    @ColumnInfo(name = "day")
    var day: Int = 0

    @ColumnInfo(name = "week")
    var week: Int = 0

    @ColumnInfo(name = "fortnight")
    var fortnight: Int = 0

    @ColumnInfo(name = "month")
    var month: Int = 0

    @ColumnInfo(name = "year")
    var year: Int = 0

    /**
     * Both foreign-key columns are indexed, so a cascade from a project or category finds its
     * movements without scanning the whole table.
     */
    @ColumnInfo(name = "fk_project", index = true)
    var fkProject: Int = 0

    @ColumnInfo(name = "fk_category", index = true)
    var fkCategory: Int = 0

    /**
     * fk_user and fk_sub_user have no foreign key, so their values are not checked against the
     * users or sub_users tables.
     */
    @ColumnInfo(name = "fk_user")
    var fkUser: Int = 0

    @ColumnInfo(name = "fk_sub_user")
    var fkSubUser: Int = 0

    @ColumnInfo(name = "server_date")
    var serverDate: String? = null

    @ColumnInfo(name = "local_update")
    var localUpdate: Int = 0

    @ColumnInfo(name = "local_delete")
    var localDeleted: Int = 0

    constructor() : super()

    /**
     * Builds a new movement: pkMovement stays 0 for Room to assign, and localUpdate and
     * localDeleted stay 0.
     */
    constructor(
        amount: Double, sign: String, detail: String, dateIdx: String, date: String, hour: String,
        day: Int, week: Int, fortnight: Int, month: Int, year: Int,
        fkProject: Int, fkCategory: Int, fkUser: Int, fkSubUser: Int, serverDate: String?
    ) : super() {
        this.amount = amount
        this.sign = sign
        this.detail = detail
        this.dateIdx = dateIdx
        this.date = date
        this.hour = hour
        this.day = day
        this.week = week
        this.fortnight = fortnight
        this.month = month
        this.year = year
        this.fkProject = fkProject
        this.fkCategory = fkCategory
        this.fkUser = fkUser
        this.fkSubUser = fkSubUser
        this.serverDate = serverDate
    }

    /**
     * Fills every column, including the two local flags that the JSON constructor leaves at 0.
     */
    constructor(cursor: Cursor) : super() {
        pkMovement = Room.getInt(cursor, "pk_movement")
        amount = Room.getDouble(cursor, "amount")
        sign = Room.getString(cursor, "sign")
        detail = Room.getString(cursor, "detail")
        dateIdx = Room.getString(cursor, "date_idx")
        date = Room.getString(cursor, "date")
        hour = Room.getString(cursor, "time")
        day = Room.getInt(cursor, "day")
        week = Room.getInt(cursor, "week")
        fortnight = Room.getInt(cursor, "fortnight")
        month = Room.getInt(cursor, "month")
        year = Room.getInt(cursor, "year")
        fkProject = Room.getInt(cursor, "fk_project")
        fkCategory = Room.getInt(cursor, "fk_category")
        fkUser = Room.getInt(cursor, "fk_user")
        fkSubUser = Room.getInt(cursor, "fk_sub_user")
        serverDate = Room.getString(cursor, "server_date")
        localUpdate = Room.getInt(cursor, "local_update")
        localDeleted = Room.getInt(cursor, "local_delete")
    }

    /**
     * pkMovement takes the server's key, and a nonzero key is inserted as given rather than
     * generated.
     */
    constructor(json: JSONObject) : super() {
        pkMovement = getInt(json, "pk_movement")
        amount = getDouble(json, "amount")
        sign = getString(json, "sign")
        detail = getString(json, "detail")
        dateIdx = getString(json, "date_idx")
        date = getString(json, "date")
        hour = getString(json, "time")
        day = getInt(json, "day")
        week = getInt(json, "week")
        fortnight = getInt(json, "fortnight")
        month = getInt(json, "month")
        year = getInt(json, "year")
        fkProject = getInt(json, "fk_project")
        fkCategory = getInt(json, "fk_category")
        fkUser = getInt(json, "fk_user")
        fkSubUser = getInt(json, "fk_sub_user")
        serverDate = getString(json, "server_date")
    }

    /**
     * update true also sends pk_movement, while a new movement goes without it. A null text field
     * such as serverDate leaves its key out, because JSONObject.put with null removes the mapping.
     */
    fun json(update: Boolean): JSONObject = JSONObject().apply {
        if (update) put("pk_movement", pkMovement)
        put("amount", amount)
        put("sign", sign)
        put("detail", detail)
        put("date_idx", dateIdx)
        put("date", date)
        put("time", hour)
        put("day", day)
        put("week", week)
        put("fortnight", fortnight)
        put("month", month)
        put("year", year)
        put("fk_project", fkProject)
        put("fk_category", fkCategory)
        put("fk_user", fkUser)
        put("fk_sub_user", fkSubUser)
        put("server_date", serverDate)
    }
}
