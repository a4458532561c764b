package json

/**
 * The JSON key of a constructor parameter or field, read by [JsonDeserializer] and by
 * app.reflect.ReflectiveSerializer.
 */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class SerializedName(val value: String)
