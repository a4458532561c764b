/*
 * Round-trips PaymentConfig through serialize and read over in-memory data streams and checks the
 * fields that come back. This includes the optional allocation and gratuity, which may be null. A
 * stream holding only a currency code that Currency does not know must make read throw
 * IOException.
 */
package app.payment3

import app.payment.AmountType
import app.payment.ApplicationInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Currency

/** The fetched payment configuration is cached as a stream and read back field for field. */
@RunWith(RobolectricTestRunner::class)
class PaymentConfigCacheTest {

    /**
     * Serializes into a byte buffer, then reads a fresh stream over those same bytes; no file is
     * involved.
     */
    private fun roundTrip(config: PaymentConfig): PaymentConfig {
        val bytes = ByteArrayOutputStream().also { config.serialize(DataOutputStream(it)) }.toByteArray()
        return PaymentConfig.read(DataInputStream(ByteArrayInputStream(bytes)))
    }

    @Test
    fun configWithInstallmentsAndGratuityReadsBack() {
        val config = PaymentConfig(
            Currency.getInstance("BRL"),
            listOf(ApplicationInfo("EMV", "BRL", 100L, 50_000L)),
            true,
            PaymentConfig.Allocation(1_000L, intArrayOf(3, 6, 12)),
            PaymentConfig.Gratuity(AmountType.Total, "1.2.3", 20, true),
        )
        // The config is rebuilt from bytes, so each assertion checks a field that survived the
        // stream.
        val read = roundTrip(config)

        assertEquals("BRL", read.currency.currencyCode)
        assertEquals(50_000L, read.items.single().maxAmount)
        assertEquals(true, read.offlineEnabled)
        // shares is an IntArray, so assertArrayEquals compares contents rather than identity.
        assertArrayEquals(intArrayOf(3, 6, 12), read.allocation!!.shares)
        assertEquals(AmountType.Total, read.gratuity!!.type)
        assertEquals("1.2.3", read.gratuity!!.label)
    }

    @Test
    fun configWithoutOptionalPartsReadsBackWithout() {
        // Null allocation and gratuity must come back as null, not as empty defaults.
        val read = roundTrip(PaymentConfig(Currency.getInstance("EUR"), listOf(), false, null, null))
        assertNull(read.allocation)
        assertNull(read.gratuity)
    }

    @Test(expected = IOException::class)
    fun unknownCurrencyInTheCacheFails() {
        // Writes just the length-prefixed UTF code, with nothing after it.
        val bytes = ByteArrayOutputStream().also { DataOutputStream(it).writeUTF("XXQ") }.toByteArray()
        PaymentConfig.read(DataInputStream(ByteArrayInputStream(bytes)))
    }
}
