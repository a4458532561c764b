package standin.payment

// Stand-in for the payment backend's card refund endpoint (POST "refund") and payment configuration
// endpoint (POST "cardpayment/getconfig"), for tests and the example host. Served by OkHttp's MockWebServer on this machine (loopback); the SDK reaches it
// through the card-payment service's URL resolver. It knows the card payments that were made
// (uuid, amount paid, card), records each refund it accepts, and refuses a refund whose amount is
// above what is left of the payment. Answers use the backend's envelope:
//   {"RESPONSE_CODE": 200, "PAYLOAD": {"AMOUNT": -500, "CARD_PAYMENT_UUID": .., "CARD_TYPE": .., "MASKED_PAN": ..}}
//   {"RESPONSE_CODE": 200, "PAYLOAD": {"RESULT": "refund_amount_exceeds_payment"}}  (refused)
//   {"RESPONSE_CODE": 404}  (no such card payment)
// It also serves the reader software update (POST "datecs/readersoftware/update"): each request of a
// reader (READER_SERIAL_NUMBER) gets the next batch of the update set for that reader, as
//   {"RESPONSE_CODE": 200, "PAYLOAD": {"EMV_PROTOCOL_STATE": "ISSUE_READER_COMMAND", "EMV_COMMANDS": [..], "CONVERSATION_CONTEXT": ..}}
// and records the request (its RESPONSE_PAYLOADS and CONVERSATION_CONTEXT); a request after the last
// batch (the reader's answers to the whole update) leaves the reader's configuration without the
// update (no READER_SOFTWARE_UPDATE). The reader
// configuration (POST "datecs/config") answers the configuration set for the reader
// (READER_SERIAL_NUMBER) as the envelope's PAYLOAD (EMV_PROTOCOL_STATE, EMV_COMMANDS,
// READER_SOFTWARE_UPDATE, NAMED_COMMAND_BLOCKS ...), and 404 for a reader it does not know.
// The payment configuration is the merchant's, as set in paymentConfig:
//   {"RESPONSE_CODE": 200, "PAYLOAD": {"ACCOUNT_TYPE_SELECTION": .., "INSTALLMENT_CONFIG": {..}, "GRATUITY_TYPE": ..}}
// With a gratuity there, the reader configuration also holds the reader's gratuity capture
// command (CAPTURE_GRATUITY); an approved payment's PRODUCT_AMOUNT is then its AMOUNT less the
// tip that the request's REFERENCES carry (gratuityAmount).
// Card payments (POST "datecs/chip", "datecs/swipe", "datecs/contactless"): the reader's first
// answers (EMV_PROTOCOL_STATE RESPONSE_FROM_READER, the reader's own CONVERSATION_CONTEXT) open an
// authorisation, answered with the commands for the reader:
//   {"EMV_PROTOCOL_STATE": "ISSUE_READER_COMMAND", "EMV_COMMANDS": [..], "CONVERSATION_CONTEXT": "authorise-<localUUID>"}
// and the reader's answers in that conversation end it: approved up to declineAbove (AMOUNT), with
// the payment's details under the names the host gets them by and the request's REFERENCES echoed,
//   {"EMV_PROTOCOL_STATE": "COMMUNICATION_FINISHED", "EMV_CONVERSATION_RESULT": "TRANSACTION_APPROVED",
//    "CARD_PAYMENT_UUID": .., "PRODUCT_AMOUNT": .., "CARD_LAST_4_DIGITS": .., "AUTHORIZATION_CODE": .., "REFERENCES": {..}}
// or declined above it, with the reader's two display-text keys and the result:
//   {"EMV_PROTOCOL_STATE": "COMMUNICATION_FINISHED", "EMV_CONVERSATION_RESULT": "TRANSACTION_DECLINED",
//    "LINE_1": .., "LINE_2": .., "RESULT": "TRANSACTION_DECLINED"}
// Each approved payment is then known for refunds.
// A payment whose card asked for a signature (the reader's frames name CVM 3 under tag 0x08) is
// approved with "SIGNATURE_REQUIRED": true; the signature then comes to "datecs/signature"
// (SIGNATURE_POINTS, REFERENCES.localUUID), is kept in signatures and answered with the payment's
//   {"RESPONSE_CODE": 200, "PAYLOAD": {"CARD_PAYMENT_UUID": ..}}

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PaymentBackendStandIn {
    class CardPayment(val uuid: String, val amount: Long, val cardType: String, val maskedPan: String)

    class RecordedRefund(val cardPaymentUuid: String, val amount: Long, val references: JSONObject?)

    private val payments = ConcurrentHashMap<String, CardPayment>()

    /** The refunds accepted, in order. */
    val refunds = CopyOnWriteArrayList<RecordedRefund>()

    /** Status code answered by every call while set (e.g. 401). */
    @Volatile
    var failWith: Int? = null

    /** The reader update requests received, in order. */
    val updateRequests = CopyOnWriteArrayList<JSONObject>()

    private val updates = ConcurrentHashMap<String, List<List<String>>>()

    /** The reader configuration requests received, in order. */
    val configurationRequests = CopyOnWriteArrayList<JSONObject>()

    private val configurations = ConcurrentHashMap<String, JSONObject>()

    /** The configuration answered to a reader's "datecs/config" request. */
    fun addConfiguration(serialNumber: String, payload: JSONObject) = apply { configurations[serialNumber] = payload }
    /** The merchant's payment configuration, answered as the PAYLOAD of "cardpayment/getconfig". */
    @Volatile
    var paymentConfig: JSONObject = JSONObject()

    /** The bodies of the configuration requests, in order. */
    val configRequests = CopyOnWriteArrayList<JSONObject>()

    private val server = MockWebServer()

    /** The card payment requests received (chip, swipe, contactless), in order. */
    val paymentRequests = CopyOnWriteArrayList<JSONObject>()

    /** Card payments above this amount are declined by the issuer. */
    @Volatile
    var declineAbove: Long = 100_000

    /** The commands an opened authorisation sends the reader (hex). */
    @Volatile
    var readerCommands: List<String> = listOf("9F0206")

    /** The update for a reader: batches of hex commands, answered one batch per request. */
    fun addUpdate(serialNumber: String, batches: List<List<String>>) = apply { updates[serialNumber] = batches }

    fun addPayment(payment: CardPayment) = apply { payments[payment.uuid] = payment }

    fun start() = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    /** The absolute URL of a path on this server. */
    fun url(path: String): String = server.url(path).toString()

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        failWith?.let { return MockResponse().setResponseCode(it) }
        if (request.method == "POST" && request.requestUrl?.encodedPath?.endsWith("/datecs/readersoftware/update") == true) {
            return answerUpdate(JSONObject(request.body.readUtf8()))
        }
        if (request.method == "POST" && request.requestUrl?.encodedPath?.endsWith("/datecs/config") == true) {
            val body = JSONObject(request.body.readUtf8())
            configurationRequests.add(body)
            val configuration = configurations[body.optString("READER_SERIAL_NUMBER")]?.let(::withGratuityCapture)
            return envelope(if (configuration != null) 200 else 404, configuration)
        }
        val path = request.requestUrl?.encodedPath
        if (request.method == "POST" && listOf("/datecs/chip", "/datecs/swipe", "/datecs/contactless").any { path?.endsWith(it) == true }) {
            return answerPayment(JSONObject(request.body.readUtf8()))
        }
        if (request.method == "POST" && path?.endsWith("/datecs/signature") == true) {
            return answerSignature(JSONObject(request.body.readUtf8()))
        }
        if (request.method == "POST" && path?.endsWith("/cardpayment/getconfig") == true) {
            configRequests.add(JSONObject(request.body.readUtf8()))
            return envelope(200, paymentConfig)
        }
        if (request.method != "POST" || request.requestUrl?.encodedPath?.endsWith("/refund") != true) return MockResponse().setResponseCode(404)
        val body = JSONObject(request.body.readUtf8())
        val payment = payments[body.optString("CARD_PAYMENT_UUID")] ?: return envelope(404, null)
        val amount = body.getLong("REFUND_AMOUNT")
        synchronized(this) {
            val refunded = refunds.filter { it.cardPaymentUuid == payment.uuid }.sumOf { it.amount }
            if (amount <= 0 || amount > payment.amount - refunded) {
                return envelope(200, JSONObject().put("RESULT", "refund_amount_exceeds_payment"))
            }
            refunds.add(RecordedRefund(payment.uuid, amount, body.optJSONObject("REFERENCES")))
        }
        return envelope(
            200,
            JSONObject()
                .put("AMOUNT", -amount)
                .put("CARD_PAYMENT_UUID", payment.uuid)
                .put("CARD_TYPE", payment.cardType)
                .put("MASKED_PAN", payment.maskedPan)
        )
    }

    /**
     * A merchant with a gratuity (GRATUITY_TYPE in paymentConfig) gets the reader's gratuity capture
     * command among the named blocks, as CAPTURE_GRATUITY: command 1029 with the TIMEOUT (seconds)
     * and the AMOUNT asked about, each packed BCD in a tag of its own (0x01, 0x02).
     */
    private fun withGratuityCapture(configuration: JSONObject): JSONObject {
        if (!paymentConfig.has("GRATUITY_TYPE")) return configuration
        val blocks = JSONObject(configuration.optJSONObject("NAMED_COMMAND_BLOCKS")?.toString() ?: "{}")
        blocks.put("CAPTURE_GRATUITY", JSONObject().put("CONVERSATION_CONTEXT", "gratuity-1").put("COMMANDS", org.json.JSONArray().put(JSONObject()
            .put("HEX", "0405000000" + "0102[TIMEOUT]" + "0206[AMOUNT]")
            .put("PARAMETERS", JSONObject().put("TIMEOUT", JSONObject().put("FIXED_LENGTH", 4)).put("AMOUNT", JSONObject().put("FIXED_LENGTH", 12))))))
        return JSONObject(configuration.toString()).put("NAMED_COMMAND_BLOCKS", blocks)
    }

    private fun answerUpdate(body: JSONObject): MockResponse {
        updateRequests.add(body)
        val serial = body.optString("READER_SERIAL_NUMBER")
        val batches = updates[serial] ?: return envelope(404, null)
        val index = updateRequests.count { it.optString("READER_SERIAL_NUMBER") == serial } - 1
        val batch = batches.getOrNull(index) ?: emptyList()
        // A request after the last batch carries the reader's answers to the whole update: the
        // reader has it, and its configuration offers no update any more.
        if (index >= batches.size) configurations.computeIfPresent(serial) { _, c -> JSONObject(c.toString()).apply { remove("READER_SOFTWARE_UPDATE") } }
        return envelope(
            200,
            JSONObject()
                .put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND")
                .put("EMV_COMMANDS", org.json.JSONArray(batch))
                .put("CONVERSATION_CONTEXT", "update-$serial-${index + 1}")
        )
    }

    private fun answerPayment(body: JSONObject): MockResponse {
        paymentRequests.add(body)
        val references = body.optJSONObject("REFERENCES") ?: JSONObject()
        val localUuid = references.optString("localUUID")
        val context = "authorise-$localUuid"
        if (body.optString("CONVERSATION_CONTEXT") != context) {
            return envelope(
                200,
                JSONObject()
                    .put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND")
                    .put("EMV_COMMANDS", org.json.JSONArray(readerCommands))
                    .put("CONVERSATION_CONTEXT", context)
            )
        }
        val amount = paymentRequests.first { it.optJSONObject("REFERENCES")?.optString("localUUID") == localUuid }.optLong("AMOUNT")
        if (amount > declineAbove) {
            return envelope(
                200,
                JSONObject()
                    .put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
                    .put("EMV_CONVERSATION_RESULT", "TRANSACTION_DECLINED")
                    .put("LINE_1", "Declined")
                    .put("LINE_2", "Issuer declined")
                    .put("RESULT", "TRANSACTION_DECLINED")
            )
        }
        val uuid = "card-payment-${payments.size + 1}"
        addPayment(CardPayment(uuid, amount, "VISA", "************4242"))
        approvals[localUuid] = uuid
        return envelope(
            200,
            JSONObject()
                .put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
                .put("EMV_CONVERSATION_RESULT", "TRANSACTION_APPROVED")
                .put("CARD_PAYMENT_UUID", uuid)
                .put("TIMESTAMP", System.currentTimeMillis())
                .put("PRODUCT_AMOUNT", amount - references.optLong("gratuityAmount"))
                .put("CURRENCY_CODE", body.optString("currency"))
                .put("CARD_LAST_4_DIGITS", "4242")
                .put("CARD_BRAND", "VISA")
                .put("APP_ID", "A0000000031010")
                .put("APP_NAME", "VISA CREDIT")
                .put("CARD_HOLDER_NAME", "A CARDHOLDER")
                .put("TERMINAL_NUMBER", 1)
                .put("TERMINAL_MODEL", body.optString("READER_IDENTIFIER"))
                .put("TERMINAL_FIRMWARE", "1.0.0")
                .put("UPDATED_TO_LATEST_FIRMWARE", "true")
                .put("TRANSACTION_NUMBER", "${payments.size}")
                .put("LAST_TRANSACTION_NUMBER", "${payments.size - 1}")
                .put("AUTHORIZATION_CODE", "A1B2C3")
                .put("REFERENCES", references)
                .put("SIGNATURE_REQUIRED", asksForSignature(localUuid))
        )
    }

    /** The signatures uploaded (datecs/signature), in order: their request bodies. */
    val signatures = CopyOnWriteArrayList<JSONObject>()

    /**
     * Whether the reader's frames sent for this payment (RESPONSE_PAYLOADS, and the card read under
     * DESCRIPTORS_RESPONSE) name the card's verification as a signature (tag 0x08, CVM 3).
     */
    private fun asksForSignature(localUuid: String): Boolean = paymentRequests
        .filter { it.optJSONObject("REFERENCES")?.optString("localUUID") == localUuid }
        .flatMap { request -> (request.optJSONArray("RESPONSE_PAYLOADS")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()) +
            request.optString("DESCRIPTORS_RESPONSE") }
        .any { hex ->
            val frame = hex.chunked(2).map { it.toInt(16) }
            var i = 6
            var found = false
            while (i + 1 < frame.size - 1) {
                val length = frame[i + 1]
                if (frame[i] and 0x1F == 0x08 && length == 1 && frame.getOrNull(i + 2) == 3) found = true
                i += 2 + length
            }
            found
        }

    /** A signature for an approved payment: kept, and answered with that payment's uuid (404 for a payment it does not know). */
    private fun answerSignature(body: JSONObject): MockResponse {
        signatures.add(body)
        val uuid = approvals[body.optJSONObject("REFERENCES")?.optString("localUUID")] ?: return envelope(404, null)
        return envelope(200, JSONObject().put("CARD_PAYMENT_UUID", uuid))
    }

    /** The card payment uuid of each approved payment, by the SDK's local uuid. */
    private val approvals = ConcurrentHashMap<String, String>()

    private fun envelope(code: Int, payload: JSONObject?): MockResponse {
        val json = JSONObject().put("RESPONSE_CODE", code)
        if (payload != null) json.put("PAYLOAD", payload)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())
    }
}
