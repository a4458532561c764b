/*
 * Bridges Flutter method calls to a payment terminal service. Attaching to the engine creates the
 * method and event channels. The connect call installs a stream handler; once Dart listens, that
 * handler replaces any running service, starts a new one and keeps the terminal it reports. The
 * sendPayment call builds a sale from amount and ticketId and sends it to that terminal, leaving
 * the reply to SaleCallback, and stopService stops the service. Detaching from the engine unhooks
 * the method handler and stops the service if one was created.
 */
package app.worldline

import com.pegusapps.jctep.Service
import com.pegusapps.jctep.ServiceFactory
import com.pegusapps.jctep.ServiceListener
import com.pegusapps.jctep.Terminal
import com.pegusapps.jctep.transaction.sale.SaleTransaction
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class WorldlinePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel

    private var terminal: Terminal? = null
    /**
     * Assigned only inside onListen, and isInitialized tells whether that has happened yet.
     */
    private lateinit var service: Service

    internal var activity: FlutterActivity? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "stopService"){
            service.stopService()
            result.success(null)
        } else if (call.method == "connect") {
            // The connect call only installs the handler and answers ok at once; the service is
            // created later, when the Dart side starts listening on the event stream.
            eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(p0: Any?, p1: EventChannel.EventSink) {
                    // An earlier service is stopped before the field is replaced, so at most one
                    // started service is held.
                    if (this@WorldlinePlugin::service.isInitialized) {
                        service.stopService()
                    }
                    service = ServiceFactory.createTcpIpService(9000,
                        object : ServiceListener {

                            override fun onTerminalAdded(terminal: Terminal) {
                                // The most recently added terminal replaces any earlier one and
                                // becomes the target of later sales.
                                this@WorldlinePlugin.terminal = terminal
                            }
                        })
                    service.startService()
                }

                override fun onCancel(p0: Any?) {
                }
            })
            result.success("ok")
        } else if (call.method == "sendPayment") {
            try {
                // Arguments must be a map with a Double amount and a String ticketId, and a wrong
                // type throws ClassCastException, which the catch below handles.
                var datas = call.arguments as HashMap<*, *>

                val amount = datas["amount"] as Double
                val ticketId = datas["ticketId"] as String

                SaleTransaction(amount)
                    .setMerchantReference(ticketId)
                    .set(SaleCallback(result, this))
                    .send(terminal)
            }catch (e: Exception) {
                // A failure is answered with success, carrying a map whose status is false, rather
                // than with a channel error.
                result.success(PaymentResult(false, emptyMap(), "Une erreur est survenue").toMap())
            }
        } else {
            result.notImplemented()
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "worldline_event")

        methodChannel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "worldline_method")
        methodChannel.setMethodCallHandler(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast throws if the host activity is not a FlutterActivity.
        activity = binding.activity as FlutterActivity
    }

    override fun onDetachedFromActivity() {

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is removed here, and the service is stopped only if it was ever
        // created.
        methodChannel.setMethodCallHandler(null)
        if (::service.isInitialized) {
            service.stopService()
        }
    }
}
