/*
 * Turns JSON text into typed values. Each deserialize call parses the text with JSONTokener and
 * hands the tree to read, which picks a conversion from the raw class of the target type and
 * recurses into lists, sets and maps with their type arguments. Other objects go to readObject,
 * which calls the widest constructor whose parameters all carry SerializedName, or else falls back
 * to Gson. A target of type Any keeps the tree as plain maps and lists.
 */
package json

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.math.BigDecimal
import kotlin.reflect.KClass

/**
 * Reads JSON text into objects: each class is built through its constructor whose parameters all
 * carry [SerializedName], or else by its field names (Gson); lists, sets, maps, enums (by name) and
 * plain values are read as such.
 */
class JsonDeserializer {

    /** Reads the classes whose constructor names no keys, by their field names. */
    private val gson = Gson()

    /** Captures a generic type, e.g. `object : TypeWrapper<List<Foo>>() {}`. */
    abstract class TypeWrapper<T> {
        // A wrapper must be subclassed with a concrete type argument; a subclass that names none
        // has no ParameterizedType superclass, and this cast throws.
        val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
    }

    /**
     * javaObjectType lets primitive KClasses work: for Int::class, read returns a boxed Integer,
     * which the primitive int class would refuse to cast.
     */
    fun <T : Any> deserialize(json: String, type: KClass<T>): T =
        type.javaObjectType.cast(read(JSONTokener(json).nextValue(), type.java))

    @Suppress("UNCHECKED_CAST")
    fun <T> deserialize(json: String, typeWrapper: TypeWrapper<T>): T =
        read(JSONTokener(json).nextValue(), typeWrapper.type) as T

    /**
     * A missing value and JSONObject.NULL both give null for any target type.
     */
    private fun read(value: Any?, type: Type): Any? {
        if (value == null || value == JSONObject.NULL) return null
        val raw = rawClass(type)
        val args = (type as? ParameterizedType)?.actualTypeArguments ?: emptyArray()
        return when {
            raw == String::class.java -> value.toString()
            // Numbers are narrowed from whatever Number the tokener produced, so 3.9 read as Int
            // gives 3.
            raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> (value as Number).toInt()
            raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> (value as Number).toLong()
            raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> (value as Number).toDouble()
            raw == Float::class.javaPrimitiveType || raw == Float::class.javaObjectType -> (value as Number).toFloat()
            raw == Short::class.javaPrimitiveType || raw == Short::class.javaObjectType -> (value as Number).toShort()
            raw == Boolean::class.javaPrimitiveType || raw == Boolean::class.javaObjectType -> value as Boolean
            raw == BigDecimal::class.java -> BigDecimal(value.toString())
            // Enum constants match by exact name; an unknown name makes first throw
            // NoSuchElementException.
            raw.isEnum -> raw.enumConstants.first { (it as Enum<*>).name == value.toString() }
            // With a raw collection type, elements are read as Any and stay plain maps and lists.
            Collection::class.java.isAssignableFrom(raw) -> {
                val array = value as JSONArray
                val items = (0 until array.length()).map { read(array.get(it), args.getOrElse(0) { Any::class.java }) }
                // Only Set targets get a de-duplicated set; every other collection type gets a
                // List.
                if (Set::class.java.isAssignableFrom(raw)) items.toSet() else items
            }
            Map::class.java.isAssignableFrom(raw) -> {
                val obj = value as JSONObject
                obj.keys().asSequence().associateWith { read(obj.get(it), args.getOrElse(1) { Any::class.java }) }
            }
            raw == Any::class.java -> plain(value)
            else -> readObject(value as JSONObject, raw)
        }
    }

    /**
     * When no constructor qualifies, the object is handed to Gson as text.
     */
    private fun readObject(obj: JSONObject, raw: Class<*>): Any {
        val constructor = raw.declaredConstructors
            .filter { c -> c.parameterCount > 0 && c.parameters.all { it.isAnnotationPresent(SerializedName::class.java) } }
            .maxByOrNull { it.parameterCount }
            ?: return gson.fromJson(obj.toString(), raw)
        constructor.isAccessible = true
        val values = constructor.parameters.mapIndexed { i, parameter ->
            val key = parameter.getAnnotation(SerializedName::class.java).value
            // An absent or null key gives null, and defaultOf then gives a primitive parameter 0
            // or false, since newInstance cannot pass null to it.
            val value = if (obj.has(key)) read(obj.get(key), constructor.genericParameterTypes[i]) else null
            value ?: defaultOf(parameter.type)
        }
        return constructor.newInstance(*values.toTypedArray())
    }

    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    private fun defaultOf(type: Class<*>): Any? = when (type) {
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Double::class.javaPrimitiveType -> 0.0
        Float::class.javaPrimitiveType -> 0f
        Short::class.javaPrimitiveType -> 0.toShort()
        Boolean::class.javaPrimitiveType -> false
        else -> null
    }

    /**
     * Wildcards resolve to their first upper bound, so List<out Foo> reads Foo; type variables
     * fall to Any and are read as plain values.
     */
    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is java.lang.reflect.WildcardType -> rawClass(type.upperBounds[0])
        else -> Any::class.java
    }

    companion object {
        private val DEFAULT = JsonDeserializer()

        fun default() = DEFAULT
    }
}
