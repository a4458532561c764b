/*
 * Sends reader update requests through the backend network stack to a local PaymentBackendStandIn
 * and checks what the update callback receives. request builds the request body, posts it to the
 * update endpoint with UpdateResponseCallback, and idles the main looper for up to five seconds
 * until the success or failure handler fills answer. The backend records every request body it
 * gets, so a test can check both the Update that comes back and the fields that were sent. Other
 * tests check how HTTP errors, an unknown serial and an empty command batch are turned into
 * Failure2 values.
 */
package app.backend

import android.os.Looper
import app.core.LocationFix
import app.core.UserAgentInfo
import app.network2.CommandOptions
import app.platform.DeviceInfo
import app.platform.Logger2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.payment.PaymentBackendStandIn
import testing.backendNetworkMonitor
import storage.Update

/** The backend leg of a reader update: the reader's answers go to the update endpoint and its commands come back. */
@RunWith(RobolectricTestRunner::class)
class ReaderUpdateRequestTest {

    /**
     * The backend starts when the test instance is built, one per test method, and is shut down in
     * tearDown.
     */
    private val backend = PaymentBackendStandIn().start()

    private val userAgentInfo = object : UserAgentInfo {
        override fun getUserAgent() = "PaymentsSDK/1.30.1 (host 2.0)"
        override fun getAppVersion() = "2.0"
        override fun getProductName() = "device-1"
        override fun getSdkVersion() = "1.30.1"
        override fun getAppPackage() = "com.example.host"
    }

    @After
    fun tearDown() = backend.shutdown()

    private fun api(): CommandOptions {
        // A new network monitor and CommandOptions are built for each request, all pointed at the
        // same backend.
        return backendNetworkMonitor(RuntimeEnvironment.getApplication(), backend)
            .connectCardPayment()
    }

    /** Sends one update request as ReaderUpdateManager builds it; gives the Update or the failure. */
    private fun request(serial: String, payloads: List<ByteArray>): Any {
        val request = RequestBuilder.factory.create(userAgentInfo, DeviceInfo.current(), LocationFix(13.4, 52.5, 10.0))
            .withConversationContext("update-$serial-0")
            .withResponsePayloads(payloads)
            .withProtocolState("RESPONSE_FROM_READER")
            .withReaderSerialNumber(serial)
        var answer: Any? = null
        // Both handlers write to answer, so request returns whichever result arrives first. The
        // "120000" passed here comes back as Update.tag.
        val callback = UpdateResponseCallback(Logger2.create("test"), { answer = it }, { answer = it }, "120000")
        api().send("datecs/readersoftware/update", request.toJson(), callback)
        val end = System.currentTimeMillis() + 5000
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // If nothing arrives within five seconds, answer!! throws and the test fails.
        return answer!!
    }

    @Test
    fun readerAnswersGoUpAndTheNextCommandsComeBack() {
        // SN-1 gets two batches, one of two commands and one of a single command, served in that
        // order.
        backend.addUpdate("SN-1", listOf(listOf("0102", "0304"), listOf("05")))

        val first = request("SN-1", emptyList()) as Update
        assertEquals("update-SN-1-1", first.key)
        assertEquals(2, first.pages.size)
        assertEquals("120000", first.tag)

        // The second request carries one reader answer and gets the second batch, holding one
        // command.
        val second = request("SN-1", listOf(byteArrayOf(0x0A, 0x0B))) as Update
        assertEquals("update-SN-1-2", second.key)
        assertEquals(1, second.pages.size)

        // Index 1 is the body of the second request, the one that carried a payload.
        val sent = backend.updateRequests[1]
        assertEquals("RESPONSE_FROM_READER", sent.getString("EMV_PROTOCOL_STATE"))
        assertEquals("update-SN-1-0", sent.getString("CONVERSATION_CONTEXT"))
        // The payload goes up as a hex string. uppercase() makes the check ignore the case the
        // backend used.
        assertEquals("0A0B", sent.getJSONArray("RESPONSE_PAYLOADS").getString(0).uppercase())
        assertEquals("2.0", sent.getString("APP_VERSION"))
    }

    /** An HTTP error, an unknown reader (status 404 in the envelope) and an empty batch each fail the update. */
    @Test
    fun backendErrorsFailTheUpdate() {
        backend.failWith = 500
        assertEquals(Failure2.BackendError, request("SN-1", emptyList()))
        // failWith is reset to null so the following cases reach normal handling.
        backend.failWith = null

        // An unknown serial fails as BackendError, the same as an HTTP error.
        assertEquals(Failure2.BackendError, request("SN-unknown", emptyList()))

        backend.addUpdate("SN-2", listOf(emptyList()))
        // A batch with no commands fails as EmptyCommands and not as BackendError.
        assertEquals(Failure2.EmptyCommands, request("SN-2", emptyList()))
    }
}
