package app.analytics

import android.content.Context
import android.content.Intent
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import com.zalsavel.payments.android.analytics.AnalyticsService
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Queues the SDK's analytics events and uploads them to its destinations.
 *
 * Each destination keeps its own queue of the events it takes. An upload runs on the analytics
 * thread: a destination's queue is cleared only for the events that it accepted, so a failed
 * upload keeps them for the next one. Uploads run every interval, and right after each event
 * when the interval is 0 or debug is on. [state] is [State.Uploading] while an upload runs.
 */
class Analytics private constructor(
    private val context: Context,
    private val destinations: List<Destination>,
    private val intervalMs: Long,
    private val debug: Boolean,
    private val scheduler: Scheduler,
) {

    /** Where events go: [encode] gives the JSON it takes for an event (null: not for it); [upload] sends a batch. */
    interface Destination {
        fun encode(event: Any): JSONObject?

        /** True when the batch was accepted. */
        @Throws(IOException::class)
        fun upload(events: List<JSONObject>): Boolean
    }

    sealed class State {
        object Idle : State()

        object Uploading : State()
    }

    private val mutableState = MutableStateFlow.create<State>(State.Idle)

    val state: StateFlow<State>
        get() = mutableState

    private val queues: Map<Destination, MutableList<JSONObject>> = destinations.associateWith { mutableListOf() }

    /** An event came while an upload ran and asks for another at once. */
    @Volatile
    private var uploadAgain = false

    fun track(event: AnalyticsEvent) = record(event)

    fun send(event: AnalyticsEvent) = record(event)

    fun send(event: TimedEvent) = record(event)

    fun log(event: ReaderEvent) = record(event)

    fun verifyStarted() = record(authEvent("StartedVerify"))

    fun verifySucceeded() = record(authEvent("CompletedVerify"))

    fun loginStarted() = record(authEvent("StartedLogin"))

    fun loginSucceeded() = record(authEvent("CompletedLogin"))

    private fun authEvent(name: String) = AnalyticsEvent("Auth", "Login", "Background", name, JSONObject())

    private fun record(event: Any) {
        val queued = synchronized(queues) {
            queues.count { (destination, queue) -> destination.encode(event)?.let(queue::add) == true }
        }
        if (debug) logger.debug("Queued $event for $queued destination(s)", null)
        if (intervalMs == 0L || debug) {
            uploadAgain = true
            dispatch()
        }
    }

    /** Ends the wait for the next interval: uploads the queues now. */
    fun cancel() {
        scheduler.cancel(TAG)
        dispatch()
    }

    /** Starts an upload unless one is running. */
    fun dispatch() {
        if (!mutableState.update { if (it is State.Idle) State.Uploading else it }) return
        uploadAgain = false
        scheduler.post {
            upload()
            mutableState.update { State.Idle }
            if (uploadAgain) dispatch() else scheduleNext()
        }
    }

    private fun upload() {
        for ((destination, queue) in queues) {
            val batch = synchronized(queues) { queue.toList() }
            if (batch.isEmpty()) continue
            val sent = try {
                destination.upload(batch)
            } catch (e: IOException) {
                logger.warn("Upload of ${batch.size} event(s) failed", e)
                false
            }
            if (sent) {
                synchronized(queues) { queue.subList(0, batch.size).clear() }
            } else {
                logger.warn("${batch.size} event(s) kept for the next upload", null)
            }
        }
    }

    private fun scheduleNext() {
        if (intervalMs > 0) {
            scheduler.postDelayed(TAG, intervalMs, TimeUnit.MILLISECONDS) { dispatch() }
        }
    }

    private fun start() {
        scheduleNext()
        // The service schedules the periodic upload job and uploads once.
        context.startService(Intent(context, AnalyticsService::class.java).putExtra("KEY_EXTRA_INTERVAL_MS", intervalMs))
    }

    class Builder(context: Context) {
        private val context = context.applicationContext
        private val destinations = mutableListOf<Destination>()
        private var intervalMs = TimeUnit.HOURS.toMillis(1)
        private var debug = false

        fun add(destination: Destination) = apply { destinations += destination }

        fun setInterval(interval: Long, unit: TimeUnit) = apply { intervalMs = unit.toMillis(interval) }

        fun enableDebug() = apply { debug = true }

        /** The built instance becomes the one that [getInstance] gives. */
        fun build(): Analytics =
            Analytics(context, destinations.toList(), intervalMs, debug, Scheduler.create("analytics")).also {
                instance = it
                it.start()
            }
    }

    companion object {
        private const val TAG = "analytics-upload"

        private val logger = Logger2.create("Analytics")

        @Volatile
        private var instance: Analytics? = null

        /** The last built instance; before any, one without destinations. */
        @JvmStatic
        fun getInstance(context: Context): Analytics =
            instance ?: synchronized(this) { instance ?: Builder(context).build() }
    }
}
