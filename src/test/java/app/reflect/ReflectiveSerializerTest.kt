/*
 * Serializes a Payload with Serializer.default() and compares the result against exact JSON text,
 * so key order, enums written as names, null values and quote escaping all count.
 */
package app.reflect

import json.SerializedName
import org.junit.Assert.assertEquals
import org.junit.Test

class ReflectiveSerializerTest {

    enum class Kind { CARD }

    /**
     * skipped has no SerializedName, so it is absent from the output even though it has a value.
     */
    class Payload(
        @field:SerializedName("amount") val amount: Long,
        @field:SerializedName("kind") val kind: Kind,
        @field:SerializedName("note") val note: String?,
        @field:SerializedName("tags") val tags: List<String>,
        val skipped: String = "not written",
    )

    @Test
    fun writesOnlyAnnotatedFieldsAsJson() {
        val json = Serializer.default().serialize(Payload(125, Kind.CARD, null, listOf("a\"b")))

        assertEquals("""{"amount":125,"kind":"CARD","note":null,"tags":["a\"b"]}""", json)
    }
}
