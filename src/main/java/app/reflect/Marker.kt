package app.reflect

import org.json.JSONObject

/**
 * A node of the JSON tree that ReflectiveSerializer builds; toString gives its JSON text.
 */
sealed class Marker

class NullNode : Marker() {
    override fun toString() = "null"
}

/** A string, number or boolean; strings are quoted and escaped. */
class ValueNode(private val value: Any) : Marker() {
    override fun toString(): String = if (value is String) JSONObject.quote(value) else value.toString()
}

class ArrayNode : Marker() {
    private val items = mutableListOf<Marker>()

    fun add(node: Marker) {
        items += node
    }

    override fun toString() = items.joinToString(",", "[", "]")
}

/** Keys keep the order they were put in; putting a key again replaces its node. */
class ObjectNode : Marker() {
    private val entries = LinkedHashMap<String, Marker>()

    fun put(key: String, node: Marker) {
        entries[key] = node
    }

    override fun toString() = entries.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key) + ":" + it.value }
}
