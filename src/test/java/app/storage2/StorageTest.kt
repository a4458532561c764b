/*
 * Exercises a Storage made from its schema for the application and the name "device-1". Its
 * readerTable keeps Device records under a tag, configTable keeps a ConfigurationResult under
 * reader, user, hash and an API level, and cache keeps CacheEntry pages under a key. Records are
 * compared by the bytes their write method produces. A last test runs KeyCipherEngine's encrypt
 * and decrypt in place over part of a buffer.
 */
package app.storage2

import app.update.ConfigurationResult
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.Record
import card.reader.Snapshot
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    private val storage = Storage.schema.create(RuntimeEnvironment.getApplication(), "device-1")

    @Test
    fun aSavedReaderIsReadBackWithItsVersionsAndCapabilities() {
        val device = Device(DatecsVersion.DatecsV2, "AA:BB:CC:DD:EE:FF", DeviceColor.Ocean, "SN-7",
            ReaderFlags(false, true, false, true, false), ReaderSoftwareInfo(42, "2.1", "fw-9", "ble-3"))

        storage.readerTable.put("reader-1", device)

        assertTrue(storage.readerTable.contains("reader-1"))
        assertFalse(storage.readerTable.contains("reader-2"))
        // all gives tag and device pairs; single fails unless the one reader put is the only
        // entry.
        val (tag, read) = storage.readerTable.all.single()
        assertEquals("reader-1", tag)
        assertEquals(DatecsVersion.DatecsV2, read.model)
        assertEquals("AA:BB:CC:DD:EE:FF", read.id)
        assertEquals(DeviceColor.Ocean, read.mode)
        assertEquals("SN-7", read.serialNumber)
        // Firmware versions are compared through their bitmask.
        assertEquals(device.firmwareVersion.toBitmask(), read.firmwareVersion.toBitmask())
        assertEquals(device.connection, read.connection)
    }

    @Test
    fun aConfigurationIsOnlyGivenBackForTheUserAndApiLevelItWasSavedFor() {
        val block = Record.COMPANION.create("0102A0", true)
        val saved = ConfigurationResult(mapOf("init" to Snapshot.COMPANION.create(listOf(block), "ctx")), 1_000L, "2.1", "fw-9")

        storage.configTable.save("reader-1", "user-1", "hash-1", 3, saved)

        // The same four keys given to save; the !! fails the test if nothing comes back.
        val loaded = storage.configTable.load("reader-1", "user-1", "hash-1", 3)!!
        assertEquals(1_000L, loaded.timestamp)
        assertEquals("2.1", loaded.versionName)
        assertEquals("fw-9", loaded.firmwareVersion)
        // Compared by the bytes bytes() writes, so both records must serialise the same way.
        assertArrayEquals(bytes(block), bytes(loaded.snapshots.getValue("init").entries.single()))
        // Each of these lookups changes one key, user, hash or API level, and each gives null.
        assertNull(storage.configTable.load("reader-1", "user-2", "hash-1", 3))
        assertNull(storage.configTable.load("reader-1", "user-1", "hash-2", 3))
        assertNull(storage.configTable.load("reader-1", "user-1", "hash-1", 4))
    }

    @Test
    fun cachedPagesComeBackUnderTheirKeyAndAMissingKeyGivesNothing() {
        val pages = listOf(Record.COMPANION.create("CAFE", false), Record.COMPANION.create("BEEF01", true))

        storage.cache.put("update-1", CacheEntry("update-1", pages, "v2"))

        val entry = storage.cache.get("update-1")!!
        assertEquals("v2", entry.tag)
        // Each array is turned into a List<Byte> so the comparison is by content; a list of
        // ByteArray would compare arrays by identity.
        assertEquals(pages.map(::bytes).map { it.toList() }, entry.pages.map(::bytes).map { it.toList() })
        assertNull(storage.cache.get("update-2"))
    }

    @Test
    fun theReaderKeyCipherDecryptsWhatItEncryptedInPlace() {
        // A 16-byte AES key holding the bytes 0 to 15.
        val engine = KeyCipherEngine(javax.crypto.spec.SecretKeySpec(ByteArray(16) { it.toByte() }, "AES"))
        val message = ByteArray(38) { (it * 7).toByte() }
        val buffer = message.copyOf()

        // Encrypts 32 bytes from offset 6, the range 6 to 37 at the end of the 38-byte message,
        // back into the same place; bytes 0 to 5 stay as they were.
        engine.encrypt(buffer, 6, 32, buffer, 6)
        // Shows the range really changed, so the round trip below proves something.
        assertFalse(message.copyOfRange(6, 38).contentEquals(buffer.copyOfRange(6, 38)))
        engine.decrypt(buffer, 6, 32, buffer, 6)

        assertArrayEquals(message, buffer)
    }

    /**
     * Serialises a record through its write method into the bytes the tests compare.
     */
    private fun bytes(record: Record): ByteArray =
        ByteArrayOutputStream().also { record.write(DataOutputStream(it)) }.toByteArray()
}
