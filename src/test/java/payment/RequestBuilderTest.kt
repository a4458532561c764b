/*
 * Builds back-office requests with RequestBuilder and inspects the result. The login request's
 * item payload is hex that decodes to BER fields, read back by a BerEncoder whose buffer is filled
 * with the raw bytes. The data request for a transaction key turns the key into filters and a
 * one-item query.
 */
package payment

import org.junit.Assert.assertEquals
import org.junit.Test

/** Back-office requests built by RequestBuilder: header, card details, BER payload, query filters. */
class RequestBuilderTest {

    /**
     * Appending bytes to the buffer and iterating parses any BER bytes, not only those this
     * encoder wrote.
     */
    private fun fields(bytes: ByteArray) = BerEncoder().apply { buffer.append(bytes) }.toList()

    @Test
    fun loginRequestCarriesTheCredentialsInItsPayload() {
        val request = RequestBuilder.buildLoginRequest("VPN-1", "alice", "secret")

        assertEquals(listOf("Login", "Reset", "KERNEL"), request.header.run { listOf(module, action, source) })
        val item = request.body.items.single()
        assertEquals("VPN-1", item.cardDetails.cardNumber)
        val payload = fields(CommonUtils.hexToBytes(item.payload))
        assertEquals(listOf(0xFFE358, -538869478), payload.map { it.start })
        val credentials = fields(payload[0].data)
        assertEquals(listOf("alice", "secret"), credentials.map { String(it.data, Charsets.ISO_8859_1) })
        assertEquals(listOf(0), payload[1].data.map { it.toInt() })
    }

    @Test
    fun transactionQueryByKeyFiltersOnSessionAndSequence() {
        val request = RequestBuilder.buildDataRequest("VPN-1", "alice", "View_Transaction", -1, -1, -1, -1, "42_7")

        val query = request.body.query
        // "42_7" splits at the underscore into 42 and 7, and the query asks for one item from
        // offset 0.
        assertEquals(listOf(0, 1), listOf(query.offset, query.limit))
        assertEquals(
            listOf("merchantTransactionIdentifier" to "42", "transactionAppliLocalTime" to "7"),
            query.filterGroup.filters.map { f -> f.fields.single().let { it.name to it.value } },
        )
    }
}
