package app.reflect

/**
 * Turns an object into JSON text.
 */
interface Serializer {
    fun serialize(obj: Any?): String

    companion object {
        private val DEFAULT: Serializer = ReflectiveSerializer()

        fun default(): Serializer = DEFAULT
    }
}
