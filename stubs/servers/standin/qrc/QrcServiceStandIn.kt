// Stand-in for the QR-code payment service (REST and WebSocket) of the PayPal / Venmo / Alipay
// wallets, on loopback through OkHttp's MockWebServer. It works from what it is sent:
// - POST /{method}/onboarding/onboard/self starts a merchant's activation (202 with a status URL);
//   GET on that URL answers 204 once the merchant has finished signing up (completeOnboarding),
//   else 408 after a short wait.
// - POST /{method}/payment creates a payment from the checkout's items (422 BLANK_PRODUCT_NAME for
//   an item without description, 409 while the method is not activated): 201 with the payment id
//   as location, the session uuid, the QR payload, the amount and the session's WebSocket URL.
// - The WebSocket answers SUBSCRIBE with OK and PONG to nothing; scan/pay/cancelByBuyer/expire
//   (what a buyer's wallet and the service's clock do) push SCANNED, PROCESSED + COMPLETED(ack_url),
//   CANCELLED or TIMED_OUT to the subscribers; ping() sends a PING and pongs are counted.
// - POST on the ack URL gives the paid payment; DELETE /{method}/payment/{id} cancels an unpaid one;
//   GET /{method}/payment?sdkPaymentReference= finds a payment by the merchant's reference.
// - POST /payments/{id}/refund {amount} refunds up to what was paid and not yet refunded
//   (400 #RefundAmountExceedOriginalAmount above it, 404 for an unknown payment).
package standin.qrc

import java.io.Closeable
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class QrcServiceStandIn : Closeable {

    class Payment(
        val id: String,
        val method: String,
        val sessionUuid: String,
        val payload: String,
        val amount: Long,
        val currency: String,
        val reference: String?,
        val description: String,
    ) {
        @Volatile var status = "CREATED"
        @Volatile var refunded = 0L
        val sockets = CopyOnWriteArrayList<WebSocket>()
    }

    private val server = MockWebServer()
    private val onboarded = ConcurrentHashMap.newKeySet<String>()
    private val onboardings = ConcurrentHashMap<String, String>()
    private val payments = ConcurrentHashMap<String, Payment>()
    private val subscribed = ConcurrentHashMap<String, CountDownLatch>()
    val pongs = AtomicInteger()
    val deleted = CopyOnWriteArrayList<String>()

    /** How long a status poll waits for the merchant's sign-up before answering 408. */
    var pollWaitMillis = 200L

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    /** The base URL that the SDK's qrc.server setting takes. */
    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    val allPayments: Collection<Payment> get() = payments.values

    fun payment(id: String): Payment = payments.getValue(id)

    /** The merchant finishes signing up with the wallet for [method] (PAYPAL, VENMO...). */
    fun completeOnboarding(method: String) {
        onboarded += method.uppercase()
    }

    /** Waits until a socket has subscribed to the payment's session. */
    fun awaitSubscribed(id: String, seconds: Long = 5): Boolean =
        latch(payment(id).sessionUuid).await(seconds, TimeUnit.SECONDS)

    fun scan(id: String) = push(payment(id).also { it.status = "SCANNED" }, stateChange("SCANNED"))

    fun pay(id: String) {
        val payment = payment(id).also { it.status = "COMPLETED" }
        push(payment, stateChange("PROCESSED"))
        push(payment, stateChange("COMPLETED").put("payload", JSONObject().put("ack_url", "$baseUrl/${payment.method.lowercase()}/payment/${payment.id}/ack")))
    }

    fun cancelByBuyer(id: String) = push(payment(id).also { it.status = "CANCELLED" },
        stateChange("CANCELLED").put("payload", JSONObject().put("message", "The buyer cancelled")))

    fun expire(id: String) = push(payment(id).also { it.status = "TIMED_OUT" },
        JSONObject().put("status", "TIMED_OUT").put("payload", JSONObject().put("message", "The QR code expired")))

    fun ping(id: String) = push(payment(id), JSONObject().put("action", "PING"))

    private fun stateChange(status: String) = JSONObject().put("status", status).put("respondingTo", "STATE_CHANGE")

    private fun push(payment: Payment, message: JSONObject) {
        payment.sockets.forEach { it.send(message.toString()) }
    }

    private fun latch(sessionUuid: String) = subscribed.computeIfAbsent(sessionUuid) { CountDownLatch(1) }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val segments = url.pathSegments
        val body = request.body.readUtf8()
        return when {
            request.method == "POST" && segments.size == 4 && segments[1] == "onboarding" ->
                onboard(segments[0], JSONObject(body))
            request.method == "GET" && segments.size == 4 && segments[1] == "onboarding" && segments[2] == "status" ->
                onboardingStatus(segments[3])
            request.method == "POST" && segments.size == 2 && segments[1] == "payment" ->
                createPayment(segments[0].uppercase(), JSONObject(body), request.getHeader("X-Payment-Reference"))
            request.method == "GET" && segments.size == 2 && segments[1] == "payment" ->
                payments.values.firstOrNull { it.reference != null && it.reference == url.queryParameter("sdkPaymentReference") }
                    ?.let { json(200, paymentJson(it)) } ?: MockResponse().setResponseCode(404)
            request.method == "POST" && segments.size == 4 && segments[1] == "payment" && segments[3] == "ack" ->
                payments[segments[2]]?.takeIf { it.status == "COMPLETED" }?.let { json(200, paymentJson(it)) }
                    ?: MockResponse().setResponseCode(404)
            request.method == "DELETE" && segments.size == 3 && segments[1] == "payment" -> deletePayment(segments[2])
            request.method == "GET" && segments.size == 2 && segments[0] == "ws" -> socket(segments[1])
            request.method == "POST" && segments.size == 3 && segments[0] == "payments" && segments[2] == "refund" ->
                refund(segments[1], JSONObject(body))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun onboard(method: String, body: JSONObject): MockResponse {
        val type = body.optString("type", method).uppercase()
        if (!body.has("coordinates")) return json(422, JSONObject().put("violations", JSONArray()))
        val id = UUID.randomUUID().toString()
        onboardings[id] = type
        return MockResponse().setResponseCode(202).setHeader("location", "$baseUrl/$method/onboarding/status/$id")
    }

    private fun onboardingStatus(id: String): MockResponse {
        val type = onboardings[id] ?: return MockResponse().setResponseCode(404)
        val deadline = System.currentTimeMillis() + pollWaitMillis
        while (type !in onboarded && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return MockResponse().setResponseCode(if (type in onboarded) 204 else 408)
    }

    private fun createPayment(method: String, body: JSONObject, reference: String?): MockResponse {
        val items = body.optJSONArray("items") ?: JSONArray()
        val descriptions = (0 until items.length()).map { items.getJSONObject(it).optString("description") }
        if (descriptions.isEmpty() || descriptions.any { it.isBlank() }) {
            return json(422, JSONObject().put("violations", JSONArray().put(JSONObject().put("developerMessage", "BLANK_PRODUCT_NAME"))))
        }
        if (method !in onboarded) return MockResponse().setResponseCode(409)
        val amount = body.getJSONObject("amount")
        val value = amount.getLong("value")
        if (value <= 0) return MockResponse().setResponseCode(400)
        val id = UUID.randomUUID().toString()
        val session = UUID.randomUUID().toString()
        val payment = Payment(id, method, session, "https://qr.${method.lowercase()}.example/pay/$session",
            value, amount.getString("currency"), reference, descriptions.joinToString(", "))
        payments[id] = payment
        val wss = baseUrl.replaceFirst("http", "ws") + "/ws/$session"
        return json(201, JSONObject()
            .put("qrcSessionUuid", session)
            .put("qrcPayload", payment.payload)
            .put("amount", value)
            .put("rel", JSONObject().put("wssUrl", wss)))
            .setHeader("location", id)
    }

    private fun deletePayment(id: String): MockResponse {
        val payment = payments[id] ?: return MockResponse().setResponseCode(404)
        if (payment.status == "COMPLETED") return MockResponse().setResponseCode(403)
        payment.status = "CANCELLED"
        deleted += id
        return MockResponse().setResponseCode(204)
    }

    private fun socket(session: String): MockResponse {
        val payment = payments.values.firstOrNull { it.sessionUuid == session } ?: return MockResponse().setResponseCode(404)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                payment.sockets += webSocket
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JSONObject(text)
                when (message.optString("action")) {
                    "SUBSCRIBE" -> {
                        val uuid = message.getJSONObject("payload").getString("qrcSessionUuid")
                        if (uuid == session) {
                            webSocket.send(JSONObject().put("status", "OK").put("respondingTo", "SUBSCRIBE")
                                .put("payload", JSONObject().put("qrcSessionUuid", uuid)).toString())
                            latch(uuid).countDown()
                        } else {
                            webSocket.send(JSONObject().put("status", "ERROR")
                                .put("payload", JSONObject().put("code", 1012).put("message", "Unknown session")).toString())
                        }
                    }
                    "PONG" -> pongs.incrementAndGet()
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                payment.sockets -= webSocket
                webSocket.close(1000, null)
            }
        })
    }

    private fun refund(id: String, body: JSONObject): MockResponse {
        val payment = payments[id]?.takeIf { it.status == "COMPLETED" } ?: return MockResponse().setResponseCode(404)
        val amount = body.optLong("amount", 0)
        synchronized(payment) {
            if (amount <= 0 || amount > payment.amount - payment.refunded) {
                return json(400, JSONObject().put("error", "#RefundAmountExceedOriginalAmount"))
            }
            payment.refunded += amount
        }
        return json(200, paymentJson(payment))
    }

    private fun paymentJson(payment: Payment) = JSONObject()
        .put("id", payment.id)
        .put("type", payment.method)
        .put("status", if (payment.refunded > 0) "REFUNDED" else payment.status)
        .put("amount", JSONObject().put("value", payment.amount).put("currency", payment.currency))
        .put("refundedAmount", payment.refunded)
        .put("description", payment.description)

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    override fun close() {
        payments.values.forEach { p -> p.sockets.forEach { it.close(1001, null) } }
        server.shutdown()
    }
}
