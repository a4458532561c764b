/*
 * Converts an object graph into a tree of nodes by reflection, and serialize renders that tree as
 * a string. toNode recurses through each value. Null, class references, BigDecimal, enums,
 * booleans, the numeric boxes and strings become leaf nodes. Iterables and arrays become array
 * nodes, and maps become object nodes. Any other object becomes an object node that holds only the
 * members marked with SerializedName, each keyed by its annotation value.
 */
package app.reflect

import json.SerializedName
import java.math.BigDecimal
import kotlin.reflect.KClass

/**
 * Serializer that turns objects into a node tree by reflection
 */
class ReflectiveSerializer : Serializer {
    override fun serialize(obj: Any?): String {
        return toNode(obj).toString()
    }
    /**
     * The branch order matters. Class and KClass are tested first so that they emit their names
     * instead of falling through to the reflective object case. Enums emit their constant name,
     * not their fields.
     */
    fun toNode(obj: Any?): Marker {
        if (obj == null) {
            return NullNode()
        }
            val objClass = obj.javaClass
            return when {
                obj is Class<*> -> ValueNode(obj.name)
                obj is KClass<*> -> ValueNode(obj.java.name)
                objClass.isBigDecimal -> ValueNode(obj as BigDecimal)
                objClass.isEnum -> ValueNode((obj as Enum<*>).name)
                objClass.isBoolean -> ValueNode(obj as Boolean)
                objClass.isInt -> ValueNode(obj as Int)
                objClass.isLong -> ValueNode(obj as Long)
                objClass.isShort -> ValueNode(obj as Short)
                objClass.isFloat -> ValueNode(obj as Float)
                objClass.isDouble -> ValueNode(obj as Double)
                objClass.isString -> ValueNode(obj as String)
                objClass.isIterable -> {
                    val result = ArrayNode()
                    (obj as Iterable<Any?>).forEach {
                        result.add(toNode(it))
                    }
                    result
                }
                objClass.isArray -> {
                    val result = ArrayNode()
                    // Reflective Array access also covers primitive arrays such as int[], which
                    // cannot be cast to Iterable. Their elements come back boxed and then match
                    // the numeric branches.
                    for (i in 0 until java.lang.reflect.Array.getLength(obj)) {
                        result.add(toNode(java.lang.reflect.Array.get(obj, i)))
                    }
                    result
                }
                objClass.isMap -> {
                    // Keys are turned into text with toString, so a null key becomes "null".
                    // Distinct keys whose text matches collapse into one entry.
                    val result = ObjectNode()
                    (obj as Map<Any?, Any?>).forEach { (key, value) ->
                        result.put(key.toString(), toNode(value))
                    }
                    result
                }
                else -> {
                    val result = ObjectNode()
                    // Fields from the whole class hierarchy are included, keyed by Field so that
                    // annotated methods below can map onto the same fields.
                    val annotatedFields = objClass.allFields.filter{
                        it.isAnnotationPresent(SerializedName::class.java)
                    }.associate {
                        it to it.getAnnotation(SerializedName::class.java)
                    }
                    // These are annotation-holder methods. Map addition lets an entry found
                    // through a method replace a directly annotated entry for the same field. A
                    // name that matches no field yields a null key and is skipped.
                    val annotatedMethods = objClass.allMethods.filter{
                        it.isAnnotationPresent(SerializedName::class.java)
                    }.associate {
                        val methodName = it.name
                        // the field name is the part of the method name before "$annotations"
                        objClass.findField(methodName.split("\$annotations")[0]) to it.getAnnotation(SerializedName::class.java)

                    }
                    (annotatedFields + annotatedMethods).forEach { (field, annotation) ->
                        if (field != null) {
                            // Access is forced open to read private fields, and the previous flag
                            // is put back afterwards.
                            val prev = field.isAccessible
                            field.isAccessible = true
                            result.put(annotation.value, toNode(field.get(obj)))
                            field.isAccessible = prev
                        }
                    }
                    result
                }
            }
    }
}
