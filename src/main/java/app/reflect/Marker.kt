/*
 * Builds a JSON tree in memory: each node turns itself into an org.json value through toJson,
 * arrays and objects recurse into their children, and toString on any node renders its whole
 * subtree.
 */
package app.reflect

import org.json.JSONArray
import org.json.JSONObject

/**
 * A node of the tree that [ReflectiveSerializer] builds; toString gives its JSON text.
 */
sealed class Marker {
    internal abstract fun toJson(): Any

    /**
     * A bare value is wrapped first, so a string comes out quoted, NULL prints as null, and
     * anything wrap rejects also prints as null.
     */
    override fun toString(): String = when (val json = toJson()) {
        is JSONObject, is JSONArray -> json.toString()
        else -> JSONObject.wrap(json)?.let { if (it is String) JSONObject.quote(it) else it.toString() } ?: "null"
    }
}

class NullNode : Marker() {
    override fun toJson(): Any = JSONObject.NULL
}

class ValueNode(private val value: Any) : Marker() {
    override fun toJson(): Any = value
}

class ArrayNode : Marker() {
    private val items = mutableListOf<Marker>()

    fun add(node: Marker) {
        items += node
    }

    override fun toJson(): Any = JSONArray().apply { items.forEach { put(it.toJson()) } }
}

class ObjectNode : Marker() {
    private val entries = linkedMapOf<String, Marker>()

    fun put(key: String, node: Marker) {
        entries[key] = node
    }

    override fun toJson(): Any = JSONObject().apply { entries.forEach { (key, node) -> put(key, node.toJson()) } }
}
