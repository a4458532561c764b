/*
 * Feeds hand-built backend answers to the reader-side response handlers and inspects the single
 * command each one leaves on a FakeReader. The finished helper builds a COMMUNICATION_FINISHED
 * payload whose result and display lines the handler turns into a command. An SCA decline becomes
 * a retry in the ScaChallenge entry mode, and a plain decline becomes a cancel that carries the
 * backend's lines. A 503 in the body becomes a failed result after the answer is closed. The last
 * test parses an approved payment's JSON, maps it to payment arguments and round-trips them
 * through a Parcel.
 */
package app.payment

import android.os.Parcel
import app.network2.CommandOptions
import app.platform.Logger
import app.platform.Logger2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parsing.ResponseParser
import java.util.UUID

/**
 * The rules by which a payment's backend answers reach the reader (the session's reader
 * listeners), and how an approved payment's details reach the host.
 */
@RunWith(RobolectricTestRunner::class)
class BackendAnswerTest {
    private val texts = TestTexts()
    private val reader = FakeReader()

    /**
     * A minimal response: isSuccessful follows the 200 to 299 code range, and close only records
     * that it was called, so a test can assert that the handler released the answer.
     */
    private class Answer(override val body: String?, override val code: Int = 200) : CommandOptions.Response {
        var closed = false
        override val isSuccessful get() = code in 200..299
        override fun close() { closed = true }
    }

    /**
     * extra is spliced in after RESULT inside the payload object, so any value passed must begin
     * with a comma.
     */
    private fun finished(result: String, extra: String = "") =
        """{"RESPONSE_CODE":200,"PAYLOAD":{"EMV_PROTOCOL_STATE":"COMMUNICATION_FINISHED","EMV_CONVERSATION_RESULT":"$result",""" +
            """"LINE_1":"Declined","LINE_2":"Try again","RESULT":"$result"$extra}}"""

    /**
     * Runs the transaction reader's response callback synchronously against the shared FakeReader,
     * so any command it produces is already in reader.commands when this returns.
     */
    private fun validate(payment: TransactionConfig, answer: Answer) =
        TransactionReaderRegistry.TransactionReader.ResponseCallback(Logger.create("test"), reader, payment, texts, ResponseParser.create())
            .onResponse(answer)

    @Test
    fun anScaDeclineRetriesThePaymentAsAnScaChallenge() {
        val payment = FakeReader.payment()
        validate(payment, Answer(finished("DECLINED_SCA")))

        val retry = reader.commands.single() as TransactionWithLimits
        assertEquals(ReaderAction.ScaChallenge, retry.limits.entryMode)
        assertEquals(payment.id, retry.limits.id)
        // The retry keeps the payment's id and carries the backend's result string as the error
        // detail.
        assertEquals("DECLINED_SCA", (retry.amount as PaymentError.BackendError).detail)
    }

    @Test
    fun aDeclineFailsThePaymentWithTheBackendsLines() {
        validate(FakeReader.payment(), Answer(finished("TRANSACTION_DECLINED")))

        val error = (reader.commands.single() as TransactionCancelEvent).request
        // The decline's LINE_1 and LINE_2 become the error code and message, each with the
        // "Device:" prefix.
        assertEquals("Device:Declined", error.errorCode)
        assertEquals("Device:Try again", error.errorMessage)
    }

    @Test
    fun aServerErrorInTheAnswerFailsThePaymentAndClosesTheAnswer() {
        // The HTTP code stays at the default 200 and the 503 appears only in the body's
        // RESPONSE_CODE, so the failure comes from reading the body.
        val answer = Answer("""{"RESPONSE_CODE":503}""")
        ProtocolReaderRegistry.TransactionSession.BackendResponseHandler(
            Logger2.create("test"), reader, UUID.randomUUID(), ReaderCommand.create("ctx", listOf(), CardInputMode.Chip, object : CommandOptions {
                override fun send(path: String, json: String, callback: CommandOptions.Callback) {}
                override fun uploadFile(path: String, name: String, file: java.io.File, mimeType: String, fileName: String, callback: CommandOptions.Callback) {}
                override fun postText(path: String, text: String, callback: CommandOptions.Callback) {}
            }), false, texts, ResponseParser.create(),
        ).onResponse(answer)

        assertTrue((reader.commands.single() as TransactionResult).amount is PaymentError.BackendError)
        assertTrue(answer.closed)
    }

    /** The host gets the approved payment's details through a parcel (the payment screen's result). */
    @Test
    fun anApprovedPaymentsDetailsSurviveTheParcel() {
        // REFERENCES carries gratuityAmount as the string "150", which is asserted below as the
        // Long 150 after the round trip.
        val info = app.payment.request.TransactionInfoParser().parse(org.json.JSONObject(
            """{"CARD_PAYMENT_UUID":"cp-1","PRODUCT_AMOUNT":1250,"CARD_LAST_4_DIGITS":"4242","CARD_BRAND":"VISA","APP_ID":"A0000000031010",""" +
                """"APP_NAME":"VISA CREDIT","TERMINAL_NUMBER":3,"TERMINAL_MODEL":"DatecsV2","CURRENCY_CODE":"EUR","TRANSACTION_NUMBER":"17",""" +
                """"AUTHORIZATION_CODE":"A1B2C3","REFERENCES":{"apiReference":"order-7","gratuityAmount":"150"}}"""
        ))
        val summary = TransactionMapper.mapTransaction(info)
        val parcel = Parcel.obtain()
        parcel.writeParcelable(summary, 0)
        // Rewinding to position 0 is needed before reading; otherwise readParcelable would start
        // after the data just written.
        parcel.setDataPosition(0)
        // The test class's class loader lets the parcel locate the PaymentArguments type when
        // reading it back.
        val back = parcel.readParcelable<PaymentFlow.PaymentArguments>(javaClass.classLoader)!!

        assertEquals(1250L, back.productAmount)
        assertEquals(150L, back.gratuityAmount)
        assertEquals("4242", back.cardLast4Digits)
        assertEquals("VISA", back.cardBrand)
        assertEquals("VISA CREDIT", back.appName)
        assertEquals(3, back.terminalNumber)
        assertEquals("EUR", back.currencyCode)
        assertEquals("17", back.transactionNumber)
        assertEquals("A1B2C3", back.authorizationCode)
        assertEquals("order-7", back.reference.referenceId)
    }
}
