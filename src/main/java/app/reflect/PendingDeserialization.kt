package app.reflect

import java.lang.reflect.Type

/**
 * Object whose deserialization is still pending
 */
data class PendingDeserialization(val clazz: Class<*>, val genericTypeArgs: Array<Type>, val children: MutableList<Any>) {
}
