package app.analytics

import app.core.UserAgentInfo
import app.network2.ServiceRequest
import app.network2.UrlProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts a batch as {"app": ..., "events": [...]} to [path] of the TRACKING service; an answer
 * other than 2xx, or none, moves the service on to its next address and keeps the batch.
 */
internal class AnalyticsUploader(
    private val environment: UrlProvider,
    private val userAgentInfo: UserAgentInfo,
    private val path: String,
) {
    private val client = OkHttpClient()

    private val tracking by lazy { environment.get(ServiceRequest("TRACKING")) }

    fun upload(events: List<JSONObject>): Boolean {
        val app = JSONObject()
            .put("appPackage", userAgentInfo.appPackage)
            .put("appVersion", userAgentInfo.appVersion)
            .put("sdkVersion", userAgentInfo.sdkVersion)
            .put("deviceId", userAgentInfo.productName)
        val body = JSONObject().put("app", app).put("events", JSONArray(events)).toString()
        val request = Request.Builder()
            .url(tracking.resolve(path))
            .header("User-Agent", userAgentInfo.userAgent)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val accepted = try {
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: java.io.IOException) {
            tracking.invalidate()
            throw e
        }
        if (!accepted) tracking.invalidate()
        return accepted
    }
}
