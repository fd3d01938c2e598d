/*
 * Maps the subscriptions table as a Room row owned by a user. Deleting or changing the key of that
 * user cascades to the subscription. Through their own CASCADE keys, it then reaches the projects
 * and sub users that point at the subscription. The row is filled from a Cursor row or a server
 * JSONObject and written back by json(), and local_update stays only on the device.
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
 * finish is 0 while the subscription runs and 1 once it ended.
 */
@Entity(
    tableName = "subscriptions",
    foreignKeys = [
        ForeignKey(
            entity = EntityUser::class,
            childColumns = ["fk_user"],
            parentColumns = ["pk_user"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE
        )
    ]
) class EntitySubscription : Services {

    /**
     * The key is not generated: it comes from the server object or the cursor, and a no-argument
     * instance keeps 0 until set.
     */
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "pk_subscription")
    var pkSubscription: Int = 0

    @ColumnInfo(name = "fk_user", index = true)
    var fkUser: Int = 0

    /**
     * Start and finish are stored as text in whatever form arrives; nothing here parses or
     * compares them.
     */
    @ColumnInfo(name = "subscription_start")
    var subscriptionStart: String? = null

    @ColumnInfo(name = "subscription_finish")
    var subscriptionFinish: String? = null

    @ColumnInfo(name = "type")
    var type: Int = 0

    @ColumnInfo(name = "finish")
    var finish: Int = 0

    /**
     * order_id and token are copied as given in both directions, and json() includes them whether
     * or not update is set.
     */
    @ColumnInfo(name = "order_id")
    var orderId: String? = null

    @ColumnInfo(name = "token")
    var token: String? = null

    @ColumnInfo(name = "local_update")
    var localUpdate: Int = 0

    constructor() : super()

    constructor(cursor: Cursor) : super() {
        pkSubscription = Room.getInt(cursor, "pk_subscription")
        fkUser = Room.getInt(cursor, "fk_user")
        subscriptionStart = Room.getString(cursor, "subscription_start")
        subscriptionFinish = Room.getString(cursor, "subscription_finish")
        type = Room.getInt(cursor, "type")
        finish = Room.getInt(cursor, "finish")
        orderId = Room.getString(cursor, "order_id")
        token = Room.getString(cursor, "token")
        localUpdate = Room.getInt(cursor, "local_update")
    }

    /**
     * localUpdate is not read here, so it stays 0.
     */
    constructor(json: JSONObject) : super() {
        pkSubscription = getInt(json, "pk_subscription")
        fkUser = getInt(json, "fk_user")
        subscriptionStart = getString(json, "subscription_start")
        subscriptionFinish = getString(json, "subscription_finish")
        type = getInt(json, "type")
        finish = getInt(json, "finish")
        orderId = getString(json, "order_id")
        token = getString(json, "token")
    }

    /**
     * update adds pk_subscription before the other fields. A null start, finish, order_id or token
     * leaves its key out.
     */
    fun json(update: Boolean): JSONObject = JSONObject().apply {
        if (update) put("pk_subscription", pkSubscription)
        put("fk_user", fkUser)
        put("subscription_start", subscriptionStart)
        put("subscription_finish", subscriptionFinish)
        put("type", type)
        put("finish", finish)
        put("order_id", orderId)
        put("token", token)
    }
}
