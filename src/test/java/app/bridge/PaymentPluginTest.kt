/*
 * Drives PaymentPlugin through its method channel the way a Flutter host does, against a terminal
 * reached at terminal.address that records each message it receives by name. Setup attaches the
 * plugin to the engine and an activity, and answers every UIRequest the plugin sends to Dart with
 * the current uiAnswer. Teardown logs off any session a test left open before closing the
 * terminal. Amounts travel in minor units, with the fraction of 2 set at login.
 */
package app.bridge

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standins.flutter.FlutterEngineStandIn
import standins.nep.NepTerminalStandIn
import java.net.ServerSocket
import testing.waitFor

/** PaymentPlugin as a Flutter host calls it, over the NEP library, to the stand-in NEP terminal. */
@RunWith(RobolectricTestRunner::class)
class PaymentPluginTest {
    private val terminal = NepTerminalStandIn().start()
    private val engine = FlutterEngineStandIn(RuntimeEnvironment.getApplication())
    private val plugin = PaymentPlugin()
    private val uiRequests = mutableListOf<JSONObject>()
    /**
     * Answer posted back for each UI request; null leaves the request unanswered so a test can act
     * while the terminal waits.
     */
    private var uiAnswer: String? = "OUI"

    @Before
    fun attach() {
        engine.attach(plugin)
        engine.attachActivity(plugin, Robolectric.buildActivity(FlutterActivity::class.java).setup().get())
        engine.onDartCall = { _, call: MethodCall ->
            if (call.method == "UIRequest") {
                uiRequests += JSONObject(call.arguments as String)
                uiAnswer?.let { post(it) }
            }
        }
    }

    @After
    fun close() {
        // Only a session that logged in and never logged off is ended, and the wait lets the
        // logoff reach the terminal before it shuts down.
        if ("PosRequest/Login" in terminal.received && "PosRequest/Logoff" !in terminal.received) {
            call("logoff")
            waitFor { "PosRequest/Logoff" in terminal.received }
        }
        terminal.close()
    }

    private fun call(method: String, arguments: Any? = null) = engine.invoke("nepting_payment", method, arguments)

    private fun post(answer: String) = call("postUIRequestResult", hashMapOf("result" to answer))

    private fun login(address: String = terminal.address) = call("login", hashMapOf(
        "neptingUrl" to "https://nepting.invalid/ws", "merchantId" to "M-42", "ipAddress" to address,
        "terminalType" to 1, "alphaCode" to "EUR", "fraction" to 2, "numericalCode" to 978,
    )).await().value as Map<*, *>

    private fun pay(amount: Int) = call("startTransaction", hashMapOf(
        "type" to "DEBIT", "amount" to amount, "forceCall" to false, "merchantTransactionId" to "T-1", "cashierId" to "C-7",
    ))

    @Suppress("UNCHECKED_CAST")
    private fun message(result: Map<*, *>) = result["message"] as Map<String, Any?>

    @Test
    fun loginAnswersTheTerminalsMerchant() {
        val result = login()

        assertEquals(true, result["status"])
        assertEquals("SUCCESS", message(result)["globalStatus"])
        assertEquals("Boutique de test", message(result)["merchantLabel"])
        assertEquals("NEP-0001", message(result)["terminalSerialNumber"])
    }

    @Test
    fun loginToNoTerminalAnswersFailure() {
        // Binding port 0 takes a free port, and use closes the socket straight away, so the
        // address points at a port where nothing listens.
        val nobody = ServerSocket(0).use { "127.0.0.1:${it.localPort}" }

        val result = login(nobody)

        assertEquals(false, result["status"])
        assertEquals("FAILURE", message(result)["globalStatus"])
    }

    @Test
    fun transactionConfirmedThroughTheUiRequestIsApproved_evenAfterTheActivityIsRecreated() {
        login()
        // The activity is torn down and rebuilt as on a configuration change before paying, so the
        // UI request and its answer must still go through the new one.
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges { Robolectric.buildActivity(FlutterActivity::class.java).setup().get() }

        val result = pay(1250).await().value as Map<*, *>

        assertEquals("QUESTION", uiRequests.single()["actionType"])
        // 1250 minor units with a fraction of 2 are shown as 12,50 EUR.
        assertEquals("Montant 12,50 EUR\nValider ?", uiRequests.single()["message"])
        assertEquals("[\"OUI\",\"NON\"]", uiRequests.single()["labelList"].toString())
        assertEquals("SUCCESS", message(result)["globalStatus"])
        assertEquals("000001", message(result)["authorizationCode"])
        // The amount comes back as a Long.
        assertEquals(1250L, message(result)["amount"])
    }

    @Test
    fun transactionDeclinedOnTheUiRequestIsRefused() {
        login()
        uiAnswer = "NON"

        val result = pay(1250).await().value as Map<*, *>

        assertEquals("REFUSED", message(result)["globalStatus"])
        assertEquals(listOf(2), message(result)["extendedResultList"])
    }

    @Test
    fun abortEndsTheWaitingTransaction() {
        login()
        uiAnswer = null
        val reply = pay(1250)
        waitFor { uiRequests.isNotEmpty() }

        // abort completes at once, without waiting for the terminal.
        assertTrue(call("abort").isDone)
        // the terminal's end of the transaction is in before the late answer goes out (the link is half-duplex)
        waitFor { terminal.received.dropWhile { it != "PosRequest/Abort" }.contains("PosStatus/Transaction") }
        // The answer posted after the abort is still accepted as a call, and the waiting reply
        // then reports ABORTED.
        assertTrue(post("OUI").isDone)

        assertEquals("ABORTED", message(reply.await().value as Map<*, *>)["globalStatus"])
    }

    @Test
    fun logoffEndsTheSessionOnTheTerminal() {
        login()

        val reply = call("logoff")

        // Logoff replies at once; the terminal gets its request later, hence the wait.
        assertTrue(reply.isDone)
        waitFor { "PosRequest/Logoff" in terminal.received }
    }

    @Test
    fun terminalInformationAndOfflineCountComeFromTheTerminal() {
        login()
        pay(500).await()

        // After the one payment of 500 made above, the terminal reports one offline transaction.
        val info = call("terminalInformation").await().value as Map<*, *>
        val offline = call("fetchOfflineTransactionList").await().value as Map<*, *>

        assertEquals("NEP-0001", message(info)["serialNumber"])
        assertEquals("Stand-in", message(info)["supplier"])
        assertEquals(1, message(offline)["offlineTransactionsCount"])
        // getVersion answers synchronously, so its value is read without await.
        assertEquals("1.30.1", call("getVersion").value)
    }
}
