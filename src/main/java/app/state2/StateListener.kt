/*
 * A lambda can be passed as this listener, and in T lets a listener of a wider type serve a
 * narrower flow.
 */
package app.state2

fun interface StateListener<in T> {
	fun onChanged(value: T)
}
