/*
 * Maps the projects table as a Room row owned by a subscription. Deleting or changing the key of
 * that subscription cascades to its projects. A project comes from values, a Cursor row or a
 * server JSONObject, and json() sends it back with column-named keys. selected and the local flags
 * stay on the device: the JSON constructor leaves them at 0 and json() never writes them.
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
 * pk_project 0 marks a project not stored yet; selected 1 marks the project every screen reads.
 */
@Entity(
    tableName = "projects",
    foreignKeys = [
        ForeignKey(
            entity = EntitySubscription::class,
            childColumns = ["fk_subscription"],
            parentColumns = ["pk_subscription"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE
        )
    ]
) class EntityProject : Services {

    /**
     * With autoGenerate, Room replaces the 0 with the next free key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "pk_project")
    var pkProject: Int = 0

    @ColumnInfo(name = "project_name")
    var projectName: String? = ""

    /**
     * FragmentHome starts the shown balance from this value, then adds each "+" movement and
     * subtracts every other one.
     */
    @ColumnInfo(name = "initial_balance")
    var initialBalance: Double = 0.0

    @ColumnInfo(name = "server_date")
    var serverDate: String? = null

    /**
     * deleted is read from and sent to the server, while local_delete is a separate flag that
     * never leaves the device.
     */
    @ColumnInfo(name = "deleted")
    var deleted: Int = 0

    @ColumnInfo(name = "selected")
    var selected: Int = 0

    /**
     * Indexed because it is the child column of the cascading foreign key.
     */
    @ColumnInfo(name = "fk_subscription", index = true)
    var fkSubscription: Int = 0

    @ColumnInfo(name = "local_update")
    var localUpdate: Int = 0

    @ColumnInfo(name = "local_delete")
    var localDeleted: Int = 0

    constructor() : super()

    /**
     * pkProject stays 0 until Room assigns it on insert, and serverDate stays null.
     */
    constructor(projectName: String, initialBalance: Double, selected: Int, fkSubscription: Int) : super() {
        this.projectName = projectName
        this.initialBalance = initialBalance
        this.selected = selected
        this.fkSubscription = fkSubscription
    }

    constructor(cursor: Cursor) : super() {
        pkProject = Room.getInt(cursor, "pk_project")
        projectName = Room.getString(cursor, "project_name")
        initialBalance = Room.getDouble(cursor, "initial_balance")
        serverDate = Room.getString(cursor, "server_date")
        deleted = Room.getInt(cursor, "deleted")
        selected = Room.getInt(cursor, "selected")
        fkSubscription = Room.getInt(cursor, "fk_subscription")
        localUpdate = Room.getInt(cursor, "local_update")
        localDeleted = Room.getInt(cursor, "local_delete")
    }

    /**
     * selected is not read here, so a project built from server data always has selected 0.
     */
    constructor(json: JSONObject) : super() {
        pkProject = getInt(json, "pk_project")
        projectName = getString(json, "project_name")
        initialBalance = getDouble(json, "initial_balance")
        serverDate = getString(json, "server_date")
        deleted = getInt(json, "deleted")
        fkSubscription = getInt(json, "fk_subscription")
    }

    /**
     * The keys match the columns. A null projectName or serverDate is left out, because put with a
     * null value removes the mapping.
     */
    fun json(update: Boolean): JSONObject = JSONObject().apply {
        if (update) put("pk_project", pkProject)
        put("project_name", projectName)
        put("initial_balance", initialBalance)
        put("deleted", deleted)
        put("fk_subscription", fkSubscription)
        put("server_date", serverDate)
    }
}
