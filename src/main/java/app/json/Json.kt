package app.json

import org.json.JSONObject

/** The string under key, or null when the key is missing or holds JSON null. */
fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)
