package bytes

/**
 * A read-only list of a frame's payload bytes.
 */
class ByteList<T>(items: List<T>) : List<T> by items
