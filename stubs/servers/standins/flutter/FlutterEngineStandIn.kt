// Stand-in for the Flutter engine and the Dart side of a Flutter app (a host program, not served by any
// registry), for the tests and the example host: it attaches plugins, makes the calls that Dart code
// would make on their channels (method calls, "listen" on an event channel), and records the calls the
// plugins make to the Dart side. Messages go as objects over the io.flutter stand-in's BinaryMessenger.
package standins.flutter

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class FlutterEngineStandIn(context: Context) : BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, this)

    /** Calls that the plugins made to the Dart side: channel to call. */
    val received = CopyOnWriteArrayList<Pair<String, MethodCall>>()

    /** What the Dart side does with a call from a plugin (nothing unless set). */
    var onDartCall: (String, MethodCall) -> Unit = { _, _ -> }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        received += channel to call
        onDartCall(channel, call)
        callback?.success(null)
    }

    fun attach(plugin: FlutterPlugin) = plugin.onAttachedToEngine(binding)

    fun detach(plugin: FlutterPlugin) = plugin.onDetachedFromEngine(binding)

    fun attachActivity(plugin: ActivityAware, activity: Activity) =
        plugin.onAttachedToActivity(ActivityPluginBinding { activity })

    /** A Dart-side call of [method] on [channel]; the returned reply can be awaited. */
    fun invoke(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: error("no handler on channel $channel")
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** The Dart side starts listening on an event channel. */
    fun listen(channel: String, arguments: Any? = null) = invoke(channel, "listen", arguments)

    /** The answer to one call, as the Dart side gets it. */
    class Reply : MethodChannel.Result {
        private val done = CountDownLatch(1)
        @Volatile var value: Any? = null
        @Volatile var errorCode: String? = null
        @Volatile var errorMessage: String? = null
        @Volatile var notImplemented = false

        override fun success(result: Any?) { value = result; done.countDown() }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode; this.errorMessage = errorMessage; done.countDown()
        }

        override fun notImplemented() { notImplemented = true; done.countDown() }

        val isDone get() = done.count == 0L

        /** Waits for the answer, running the main looper meanwhile (answers are posted to it). */
        fun await(timeoutMs: Long = 10_000): Reply {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done.await(10, TimeUnit.MILLISECONDS)) {
                ShadowLooper.idleMainLooper()
                check(System.currentTimeMillis() < end) { "no answer within $timeoutMs ms" }
            }
            return this
        }
    }
}
