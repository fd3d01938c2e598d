package mic.app.gastosdecompras.json

import org.json.JSONObject

/**
 * Base of the entities and the requests: the JSON readers they share and the finish callback.
 */
open class Services {

    fun interface OnFinished {
        fun onFinish(finished: Boolean?)
    }

    /** 0 for a missing or null key. */
    fun getInt(json: JSONObject, key: String): Int = if (json.isNull(key)) 0 else json.optInt(key)

    /** null for a missing or null key. */
    fun getString(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.optString(key)

    fun getDouble(json: JSONObject, key: String): Double = if (json.isNull(key)) 0.0 else json.optDouble(key)
}
