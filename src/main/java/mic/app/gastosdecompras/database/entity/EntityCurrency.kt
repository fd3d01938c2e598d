/*
 * Maps the currencies table as a Room row and converts it to and from server JSON. A currency can
 * be built from explicit values, from a Cursor row read by column name, or from a JSONObject.
 * json() turns it back into a JSONObject whose keys match the column names.
 */
package mic.app.gastosdecompras.database.entity

import android.database.Cursor
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import mic.app.gastosdecompras.database.Room
import mic.app.gastosdecompras.json.Services
import org.json.JSONObject

@Entity(tableName = "currencies")
class EntityCurrency : Services {

    /**
     * Room never assigns this key, so it must be set before the currency is inserted.
     */
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "pk_currency")
    var pkCurrency: Int = 0

    @ColumnInfo(name = "iso_code")
    var isoCode: String? = null

    @ColumnInfo(name = "symbol")
    var symbol: String? = null

    constructor() : super()

    constructor(pkCurrency: Int, isoCode: String, symbol: String) : super() {
        this.pkCurrency = pkCurrency
        this.isoCode = isoCode
        this.symbol = symbol
    }

    constructor(cursor: Cursor) : super() {
        pkCurrency = Room.getInt(cursor, "pk_currency")
        isoCode = Room.getString(cursor, "iso_code")
        symbol = Room.getString(cursor, "symbol")
    }

    constructor(json: JSONObject) : super() {
        pkCurrency = getInt(json, "pk_currency")
        isoCode = getString(json, "iso_code")
        symbol = getString(json, "symbol")
    }

    /**
     * update true adds pk_currency, while false sends only iso_code and symbol. A null isoCode or
     * symbol leaves its key out, because JSONObject.put with a null value removes the mapping.
     */
    fun json(update: Boolean): JSONObject = JSONObject().apply {
        if (update) put("pk_currency", pkCurrency)
        put("iso_code", isoCode)
        put("symbol", symbol)
    }
}
