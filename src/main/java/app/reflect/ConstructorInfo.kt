/*
 * Holds a constructor together with the parameter types and annotations that the caller supplies
 * for it.
 */
package app.reflect

import java.lang.annotation.Annotation
import java.lang.reflect.Constructor
import java.lang.reflect.Type

class ConstructorInfo(
    val constructor: Constructor<*>,
    val parameterTypes: Array<Class<*>>,
    val genericParameterTypes: Array<Type>,
    val parameterAnnotations: Iterable<Annotation>
)
