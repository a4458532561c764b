package util

import org.json.JSONObject

/**
 * Typed optional reads of a JSONObject: null when the key is missing, JSON null or of another type.
 */
object JsonFields {
    @JvmStatic
    fun stringOrNull(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.opt(key) as? String

    @JvmStatic
    fun longOrNull(json: JSONObject, key: String): Long? =
        if (json.isNull(key)) null else (json.opt(key) as? Number)?.toLong()
}
