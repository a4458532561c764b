/*
 * Drives WorldlinePlugin through a FlutterEngineStandIn the way a Flutter host would, calling
 * methods on the "worldline_method" channel and listening on "worldline_event". The setup attaches
 * the plugin and an activity, connects, then brings up WorldlineTerminalStandIn on port 9000,
 * which records each sale line it gets. Each test pays through sendPayment and checks the status,
 * message and errorMessage keys of the map that comes back.
 */
package app.worldline

import io.flutter.embedding.android.FlutterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standins.flutter.FlutterEngineStandIn
import standins.worldline.WorldlineTerminalStandIn

/** A sale through WorldlinePlugin as a Flutter host calls it, answered by the stand-in terminal on port 9000. */
@RunWith(RobolectricTestRunner::class)
class WorldlinePluginTest {
    private val engine = FlutterEngineStandIn(RuntimeEnvironment.getApplication())
    private val plugin = WorldlinePlugin()
    private lateinit var terminal: WorldlineTerminalStandIn

    @Before
    fun connect() {
        // The plugin is attached to the engine before its activity, and connect must answer "ok"
        // before the terminal is brought up.
        engine.attach(plugin)
        engine.attachActivity(plugin, Robolectric.buildActivity(FlutterActivity::class.java).setup().get())
        assertEquals("ok", engine.invoke("worldline_method", "connect").value)
        engine.listen("worldline_event")
        terminal = WorldlineTerminalStandIn(9000).connect()
    }

    @After
    fun stop() {
        engine.invoke("worldline_method", "stopService")
        terminal.close()
    }

    /**
     * Sends amount and ticketId as one map, waits for the asynchronous answer and takes its value
     * as a map.
     */
    private fun pay(amount: Double, ticketId: String) = engine.invoke(
        "worldline_method", "sendPayment", hashMapOf("amount" to amount, "ticketId" to ticketId)
    ).await().value as Map<*, *>

    @Test
    fun approvedSaleAnswersSuccessWithTheTerminalsAuthorisation() {
        val answer = pay(12.5, "T-1")

        // The amount 12.5 and ticket T-1 reach the terminal as the line SALE;12.5;T-1.
        assertEquals(listOf("SALE;12.5;T-1"), terminal.sales)
        assertEquals(true, answer["status"])
        assertEquals(null, answer["errorMessage"])
        val message = answer["message"] as Map<*, *>
        assertEquals("000001", message["authorizationCode"])
        assertEquals("T-1", message["ticketId"])
    }

    @Test
    fun declinedSaleAnswersFailureWithTheTerminalsMessage() {
        // An amount of 5000.0 draws a refusal, which comes back as status false with the
        // terminal's message.
        val answer = pay(5000.0, "T-2")

        assertEquals(false, answer["status"])
        assertEquals("Transaction refusée", answer["errorMessage"])
    }

    @Test
    fun saleToATerminalThatLeftAnswersTheError() {
        // Closed before paying, so the sale finds no terminal.
        terminal.close()

        val answer = pay(12.5, "T-3")

        assertEquals(false, answer["status"])
        assertEquals("Une erreur est survenue", answer["errorMessage"])
    }
}
