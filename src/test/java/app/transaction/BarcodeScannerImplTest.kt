/*
 * Runs BarcodeScannerImpl on top of TouchV1Transport, which talks to StandInReader through its
 * backend. The scanner's states and the analytics event names each go into a queue read on the
 * test thread. A reply to code 258 must leave the scanner unchanged, and a reply to 1285 must
 * publish the barcode and then return to Ready. The link's own states are watched only to know
 * when the first exchange has ended.
 */
package app.transaction

import org.robolectric.RuntimeEnvironment
import app.analytics.Analytics
import app.contract.BarcodeScanner
import app.contract.BarcodeScannerMutator
import app.scheduler.Scheduler
import app.state2.StateListener
import emv.FrameBuilder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.reader.StandInReader
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The Touch V1 barcode scanner over the terminal's reader link to the stand-in reader. */
@RunWith(RobolectricTestRunner::class)
class BarcodeScannerImplTest {
    /**
     * 1285 is answered with the barcode's bytes, 258 with a single zero byte.
     */
    private val reader = StandInReader(replies = mapOf(1285 to "4006381333931".toByteArray(), 258 to byteArrayOf(0)))

    @After
    fun tearDown() = reader.close()

    @Test
    fun scanReplyIsPublishedAsAResultThenTheScannerIsReadyAgain() {
        val events = LinkedBlockingQueue<String>()
        val analytics = Analytics.Builder(RuntimeEnvironment.getApplication())
            .add(object : Analytics.Destination {
                // Records the name of each AnalyticsEvent and gives null for anything else; upload
                // always reports success.
                override fun encode(event: Any): JSONObject? = (event as? app.analytics.AnalyticsEvent)?.let { events.add(it.name); JSONObject() }
                override fun upload(events: List<JSONObject>) = true
            }).build()
        val link = TouchV1Transport(Scheduler.create("touch-link"), reader.backend())
        val scanner = BarcodeScannerImpl("touch-1", BarcodeScannerMutator.create("touch-1", analytics), link, Scheduler.create("scanner"))
        val states = LinkedBlockingQueue<BarcodeScanner.State>()
        scanner.state.addListener(StateListener { states.add(it) }, Scheduler.create("observer"))
        // Idle is the state handed over when the listener is added.
        assertEquals(BarcodeScanner.State.Idle, states.poll(10, TimeUnit.SECONDS))

        link.send(DeviceLink.Action.Connect)
        assertEquals(BarcodeScanner.State.Ready, states.poll(10, TimeUnit.SECONDS))
        // Another reply (258) leaves the scanner as it is; the scan reply (1285) carries the barcode.
        val linkStates = LinkedBlockingQueue<String>()
        // The link listener is added only now and is used just to pace the two requests.
        link.state.addListener(StateListener { linkStates.add(it.toString()) }, Scheduler.create("link-observer"))
        link.send(DeviceLink.Action.Send(FrameBuilder(5, 258).build(), true))
        // These two loops drop link states until Received and then Ready, so the 258 exchange has
        // ended before 1285 is sent.
        while (linkStates.poll(10, TimeUnit.SECONDS) != "Received") Unit
        while (linkStates.poll(10, TimeUnit.SECONDS) != "Ready") Unit
        link.send(DeviceLink.Action.Send(FrameBuilder(5, 1285).build(), true))
        // The next scanner state is the scan result, which shows the 258 reply produced none.
        val result = states.poll(10, TimeUnit.SECONDS)
        assertEquals("4006381333931", (result as BarcodeScanner.State.ScanResult).barcode)
        assertEquals(BarcodeScanner.State.Ready, states.poll(10, TimeUnit.SECONDS))
        // The scan also produced one BarcodeScanned analytics event.
        assertEquals("BarcodeScanned", events.poll(10, TimeUnit.SECONDS))
    }
}
