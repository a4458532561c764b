/*
 * A header map from names to value lists in which lookups ignore case, while stored keys keep the
 * case they were put with. containsKey and get build a lowercased copy of all entries on each call
 * and look the lowercased key up there. addHeader relies on them to find an existing list
 * regardless of case and append to it in place. putAll drops null keys before storing.
 */
package app.http

import java.util.Locale

class CaseInsensitiveHeaders : HashMap<String, MutableList<String>>() {

    override val size: Int
        get() = super.size

    override val entries: MutableSet<MutableMap.MutableEntry<String, MutableList<String>>>
        get() = super.entries

    override val keys: MutableSet<String>
        get() = super.keys

    override val values: MutableCollection<MutableList<String>>
        get() = super.values

    /**
     * Lowercasing uses Locale.ENGLISH, so results do not depend on the default locale. If two
     * stored keys differ only in case, both collapse to one lowercased key and the entry iterated
     * later wins.
     */
    override fun containsKey(key: String): Boolean {
        val lowerCaseMap = mutableMapOf<String, MutableList<String>>().apply {
            this@CaseInsensitiveHeaders.entries.forEach {
                put(it.key.lowercase(Locale.ENGLISH), it.value)
            }
        }

        return lowerCaseMap.containsKey(key.lowercase(Locale.ENGLISH))
    }

    override fun containsValue(value: MutableList<String>): Boolean {
        return super.containsValue(value)
    }

    /**
     * The copy holds the same list objects, so the returned list is the stored one and changing it
     * changes this map; after a put of "Content-Type", get("content-type") finds that list.
     */
    override fun get(key: String): MutableList<String>? {
        val map = mutableMapOf<String, MutableList<String>>().apply {
            this@CaseInsensitiveHeaders.entries.forEach {
                put(it.key.lowercase(Locale.ENGLISH), it.value)
            }
        }
        return map[key.lowercase(Locale.ENGLISH)]
    }

    override fun put(key: String, value: MutableList<String>): MutableList<String>? {
        return super.put(key, value)
    }

    /**
     * Adding "accept" when "Accept" exists appends to the Accept list. Otherwise a new one-element
     * list is stored under the name exactly as built.
     */
    fun addHeader(block: Header.Builder.() -> Unit) {
        val header = Header.Builder().apply(block).build()

        if (containsKey(header.name)) {
            val list = get(header.name)
            list?.add(header.value)
        } else {
            put(header.name, mutableListOf(header.value))
        }
    }

    override fun putIfAbsent(key: String, value: MutableList<String>): MutableList<String>? {
        return super.putIfAbsent(key, value)
    }

    override fun remove(key: String, value: MutableList<String>): Boolean {
        return super.remove(key, value)
    }

    /**
     * HttpURLConnection header maps carry the status line under a null key, and this filter keeps
     * that entry out.
     */
    override fun putAll(from: Map<out String, MutableList<String>>) {
        val sanitizedMap = mutableMapOf<String, MutableList<String>>()

        from.forEach {
            if (it.key != null) {
                sanitizedMap[it.key] = it.value
            }
        }

        super.putAll(sanitizedMap)
    }
}
