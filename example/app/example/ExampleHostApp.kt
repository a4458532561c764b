package app.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.flutter.embedding.android.FlutterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The example host app, the host's part only, run under Robolectric by the README's start
 * command: `./start JOB [key=value ...]`. It opens its own screen, starts the SDK screen or
 * plugin call for JOB with the input given, prints what the screen shows and writes a PNG of it
 * to example-output/JOB.png. A job whose SDK classes are not in the build yet is reported as such.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHostApp {
    private val job = System.getProperty("example.job", "host")
    private val input = System.getProperty("example.input", "").split(' ').filter { '=' in it }
        .associate { it.substringBefore('=') to it.substringAfter('=') }

    @Test
    fun run() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        show(host, "host")
        when (job) {
            "host" -> Unit
            "identity" -> identity(host)
            "worldline" -> runWorldline(host)
            "nepting" -> runNepting(host)
            else -> println("Job $job ($input): its SDK classes are not in the build yet (README, 'What stays out').")
        }
    }

    /**
     * J21 and J22: the identity library refreshes an expired token through AppAuth against the
     * identity server stand-in and registers the device's signing key there; the merchant reader
     * module's objects are built by its factories. Input: mfa=off leaves the registration flag off.
     */
    private fun identity(host: Activity) {
        standin.keystore.AndroidKeyStoreStandIn.install()
        val server = standin.identity.IdentityServerStandIn().start()
        val remoteConfiguration = object : analytics.RemoteConfiguration {
            override fun boolForIdentifier(identifier: String) =
                input["mfa"] != "off" && identifier == "mfa_device_registration"
            override fun remoteFeatureConfigurationForIdentifier(identifier: String): String? = null
        }
        val identity = com.fenvevo.identity.di.IdentityComponent(
            host.applicationContext, standin.tls.LoopbackTls.okHttpClient(),
            com.fenvevo.base.common.environment.EnvironmentHandler(server.url),
            com.fenvevo.merchant.reader.tracking.stub.PythiaMonitoringLoggerStub(),
            com.fenvevo.merchant.reader.tracking.stub.CrashTrackerStub(), remoteConfiguration,
            { println("   session ended: invalid token") }, com.fenvevo.base.CoroutinesDispatcherProvider(),
        )
        val loggedIn = server.loggedInAuthState()
        identity.authRepository().persistAuthState(loggedIn)
        println("== identity: logged in at ${server.url}, access token ${loggedIn.accessToken} (expired)")
        var outcome: String? = null
        identity.tokenProvider().getToken(object : com.fenvevo.identity.token.TokenProvider.TokenCallback {
            override fun onSuccess(accessToken: String?) { outcome = "refreshed access token $accessToken" }
            override fun onError(e: com.fenvevo.identity.auth.data.network.model.TokenError?) { outcome = "refresh failed: ${e?.message}" }
        })
        val prefs = com.fenvevo.identity.auth.data.storage.IdentityPrefManager(host.applicationContext)
        val deadline = System.currentTimeMillis() + 20_000
        while ((outcome == null || (input["mfa"] != "off" && prefs.getKeyId() == null)) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        println("   $outcome")
        server.registeredKeys.forEach { (authorization, body) ->
            println("   signing key registered with token $authorization: ${body.getJSONObject("spec")}")
        }
        println("   stored signing key id: ${prefs.getKeyId()}")
        server.close()

        val reader = com.fenvevo.merchant.reader.ReaderModuleCoreState.init(host, "https://localhost/", false)
        listOf(
            com.fenvevo.merchant.reader.cardreader.ReaderCoreManager::class.java,
            com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcHttpClient::class.java,
            com.fenvevo.merchant.reader.identitylib.models.IdentityModel::class.java,
            com.fenvevo.merchant.reader.autoreceipt.AutoReceiptFeatureFlag::class.java,
            com.fenvevo.merchant.reader.helpers.ReaderQualityIndicatorEventHandler::class.java,
            com.fenvevo.merchant.reader.TipOnCardReaderHelper::class.java,
        ).forEach { println("   reader module built ${reader.get(it).javaClass.simpleName}") }
    }

    /** J20: the host attaches the worldline_method plugin, connects the stand-in terminal, pays twice, stops. */
    private fun runWorldline(host: Activity) {
        val engine = standins.flutter.FlutterEngineStandIn(host)
        val plugin = app.worldline.WorldlinePlugin()
        engine.attach(plugin)
        engine.attachActivity(plugin, Robolectric.buildActivity(FlutterActivity::class.java).setup().get())
        println("worldline connect -> " + engine.invoke("worldline_method", "connect").value)
        engine.listen("worldline_event")
        val terminal = standins.worldline.WorldlineTerminalStandIn(9000).connect()
        val ticketId = input["ticketId"] ?: "T-1"
        for (amount in listOf(input["amount"]?.toDouble() ?: 12.5, 5000.0)) { // the stand-in declines above 1000.00
            val args = hashMapOf("amount" to amount, "ticketId" to ticketId)
            println("worldline sendPayment $args -> " + engine.invoke("worldline_method", "sendPayment", args).await().value)
        }
        engine.invoke("worldline_method", "stopService")
        terminal.close()
        println("worldline stopService: terminal ${terminal.sales.size} sale(s): ${terminal.sales}")
    }

    /** J19: attach nepting_payment, log in to the stand-in NEP terminal, pay through the UI request exchange, abort one, terminal information, log off. */
    private fun runNepting(host: Activity) {
        val terminal = standins.nep.NepTerminalStandIn().start()
        val engine = standins.flutter.FlutterEngineStandIn(host)
        val plugin = app.bridge.PaymentPlugin()
        engine.attach(plugin)
        engine.attachActivity(plugin, Robolectric.buildActivity(FlutterActivity::class.java).setup().get())
        var answer: String? = input["answer"] ?: "OUI"
        var asked = 0
        engine.onDartCall = { _, call ->
            if (call.method == "UIRequest") {
                asked++
                println("nepting UIRequest <- ${call.arguments}")
                answer?.let { engine.invoke("nepting_payment", "postUIRequestResult", hashMapOf("result" to it)) }
            }
        }
        fun call(method: String, args: Any? = null) = engine.invoke("nepting_payment", method, args)
        fun waitFor(condition: () -> Boolean) {
            while (!condition()) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        }
        val login = hashMapOf("neptingUrl" to "https://nepting.invalid/ws", "merchantId" to (input["merchantId"] ?: "M-42"),
            "ipAddress" to terminal.address, "terminalType" to 1, "alphaCode" to "EUR", "fraction" to 2, "numericalCode" to 978)
        println("nepting login -> " + call("login", login).await().value)
        println("nepting getVersion -> " + call("getVersion").value)
        plugin.onDetachedFromActivityForConfigChanges() // the host activity is recreated (rotation)
        plugin.onReattachedToActivityForConfigChanges { Robolectric.buildActivity(FlutterActivity::class.java).setup().get() }
        val payment = { amount: Int -> hashMapOf("type" to "DEBIT", "amount" to amount, "forceCall" to false,
            "merchantTransactionId" to "T-$amount", "cashierId" to "C-1") }
        println("nepting startTransaction -> " + call("startTransaction", payment(input["amount"]?.toInt() ?: 1250)).await().value)
        answer = null // the next one is aborted while the terminal's question waits
        val aborted = call("startTransaction", payment(990))
        waitFor { asked == 2 }
        call("abort")
        waitFor { terminal.received.dropWhile { it != "PosRequest/Abort" }.contains("PosStatus/Transaction") }
        call("postUIRequestResult", hashMapOf("result" to "OUI")) // releases the question; the transaction is already aborted
        println("nepting abort -> " + aborted.await().value)
        println("nepting terminalInformation -> " + call("terminalInformation").await().value)
        println("nepting fetchOfflineTransactionList -> " + call("fetchOfflineTransactionList").await().value)
        call("logoff")
        waitFor { "PosRequest/Logoff" in terminal.received }
        println("nepting logoff: terminal received ${terminal.received}")
        terminal.close()
    }

    /** Prints the texts and states of the activity's views and writes its picture. */
    private fun show(activity: Activity, name: String) {
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("== $name: ${activity.javaClass.simpleName} \"${activity.title}\"")
        printViews(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("example.output", "example-output"), "$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: ${file.absolutePath}")
    }

    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) {
            val state = listOfNotNull(
                "button".takeIf { view is Button },
                "disabled".takeIf { !view.isEnabled },
                "checked".takeIf { view is CompoundButton && view.isChecked },
            )
            println("   ${view.text}" + if (state.isEmpty()) "" else " $state")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }

    /** The host app's own screen: it names the job that it starts. */
    class HostActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            title = "Example host"
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@HostActivity).apply { text = "Payments SDK example host" })
                addView(Button(this@HostActivity).apply { text = "Start ${System.getProperty("example.job", "host")}" })
            })
        }
    }
}
