/*
 * Checks QueueFile as a bounded byte queue kept in a file: lines written across reopenings come
 * back through writeTo in write order, and once full it drops the oldest bytes.
 */
package app.core

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class QueueFileTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun linesSurviveReopenAndExportInOrder() {
        val file = folder.newFile("log.bin")
        QueueFile.create(file).use {
            it.write("first\n")
            it.write("second\n")
        }
        val out = folder.newFile("out.txt")
        QueueFile.create(file).use {
            it.write("third\n")
            it.writeTo(out)
        }

        assertEquals("first\nsecond\nthird\n", out.readText())
    }

    @Test
    fun fullQueueKeepsTheNewestBytesInOrder() {
        val file = folder.newFile("log.bin")
        val out = folder.newFile("out.txt")
        // Room for data is counted as MAX_QUEUE_SIZE less 8 bytes.
        val capacity = (QueueFile.MAX_QUEUE_SIZE - 8).toInt()
        QueueFile.create(file).use {
            it.write("a".repeat(300_000))
            it.write("b".repeat(300_000))
            it.writeTo(out)
        }

        // Everything beyond capacity is dropped from the oldest end: with a capacity of 500,000,
        // 100,000 bytes go and 200,000 a's remain ahead of every b.
        val dropped = 600_000 - capacity
        assertEquals("a".repeat(300_000 - dropped) + "b".repeat(300_000), out.readText())
    }
}
