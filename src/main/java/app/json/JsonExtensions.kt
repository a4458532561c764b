package app.json

import org.json.JSONObject
import util.JsonFields

/** The string under [key], or null when it is missing, JSON null or not a string. */
fun JSONObject.optStringOrNull(key: String): String? = JsonFields.stringOrNull(this, key)
