package app.analytics

import org.json.JSONObject

/**
 * One event as the reporters send it: where it comes from ([category], [feature], [source]), its
 * [name], and its properties ([data]).
 */
class AnalyticsEvent(
    val category: String,
    val feature: String,
    val source: String,
    val name: String,
    val data: JSONObject
)
