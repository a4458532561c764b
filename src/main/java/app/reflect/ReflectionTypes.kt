/*
 * Provides extension properties and functions for inspecting reflection types. They classify a
 * Class as a boxed or primitive number, a boolean, a string, a collection or a map, read a type's
 * generic arguments, and gather fields and methods across the superclass chain. Every check uses
 * isAssignableFrom, so subclasses and implementers of a type also match.
 */
package app.reflect

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Collection
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.LinkedList
import java.util.List
import java.util.Map
import java.util.Set
import java.util.TreeMap

/**
 * Any type that is not parameterized, such as a raw Class, gives an empty array rather than null.
 */
val Type.typeArguments get() = (this as? ParameterizedType)?.actualTypeArguments ?: arrayOf()

/**
 * Boolean::class.java resolves to the primitive boolean class and java.lang.Boolean to the boxed
 * class, so both forms match; the numeric checks below follow the same pattern.
 */
val Class<*>.isBoolean get() = Boolean::class.java
        .isAssignableFrom(this) || java.lang.Boolean::class.java
        .isAssignableFrom(this) || Boolean::class.java
        .isAssignableFrom(this)

val Class<*>.isDouble get() = Double::class.java
        .isAssignableFrom(this) || java.lang.Double::class.java
        .isAssignableFrom(this) || Double::class.java
        .isAssignableFrom(this)

val Class<*>.isFloat get() = Float::class.java
        .isAssignableFrom(this) || java.lang.Float::class.java
        .isAssignableFrom(this) || Float::class.java
        .isAssignableFrom(this)

val Class<*>.isInt get() = Int::class.java
        .isAssignableFrom(this) || java.lang.Integer::class.java
        .isAssignableFrom(this) || Int::class.java
        .isAssignableFrom(this)

val Class<*>.isLong get() = Long::class.java
        .isAssignableFrom(this) || java.lang.Long::class.java
        .isAssignableFrom(this) || Long::class.java
        .isAssignableFrom(this)

val Class<*>.isShort get() = Short::class.java
        .isAssignableFrom(this) || java.lang.Short::class.java
        .isAssignableFrom(this) || Short::class.java
        .isAssignableFrom(this)

val Class<*>.isTreeMapClass get() = TreeMap::class.java
        .isAssignableFrom(this)

/**
 * @param name Name of field we're looking for.
 */
fun Class<*>.findField(name: String): Field? =
    allFields.find { it.name == name }

/**
 *
 * @return It returns an array of fields including superclass fields.
 */
val Class<*>.allFields: Array<Field>
    get() {
        // Fields declared on this class come first, followed recursively by those of each
        // superclass; the recursion ends at a class whose superclass is null. Because findField
        // takes the first match, a subclass field hides a superclass field of the same name.
        // Interface fields are not gathered.
        val localFields = declaredFields
        return superclass?.let { localFields.plus(it.allFields) } ?: localFields
    }

val Class<*>.allMethods: Array<Method>
    get() {
        // Methods come in the same order as allFields, so a method overridden in a subclass
        // appears once for each class that declares it.
        val localMethods = declaredMethods
        return superclass?.let { localMethods + it.allMethods } ?: localMethods
    }


val Class<*>.isArrayList get() = ArrayList::class.java.isAssignableFrom(this)

val Class<*>.isBigDecimal get() = BigDecimal::class.java.isAssignableFrom(this)

val Class<*>.isCollection get() = Collection::class.java.isAssignableFrom(this)

val Class<*>.isHashMap get() = HashMap::class.java.isAssignableFrom(this)

val Class<*>.isHashSet get() = HashSet::class.java.isAssignableFrom(this)

val Class<*>.isIterable get() = Iterable::class.java.isAssignableFrom(this)

val Class<*>.isMarker get() = Marker::class.java.isAssignableFrom(this)

val Class<*>.isLinkedHashSet get() = LinkedHashSet::class.java.isAssignableFrom(this)

val Class<*>.isLinkedList get() = LinkedList::class.java.isAssignableFrom(this)

/**
 * List, Map and Set here are the java.util interfaces imported above.
 */
val Class<*>.isList get() = List::class.java.isAssignableFrom(this)

val Class<*>.isMap get() = Map::class.java.isAssignableFrom(this)

val Class<*>.isListClass get() = List::class.java.isAssignableFrom(this)

val Class<*>.isMapClass get() = Map::class.java.isAssignableFrom(this)

val Class<*>.isSet get() = Set::class.java.isAssignableFrom(this)

val Class<*>.isSetClass get() = Set::class.java.isAssignableFrom(this)

/**
 * Since String is final, this matches only java.lang.String itself.
 */
val Class<*>.isString get() = java.lang.String::class.java.isAssignableFrom(this)
