/*
 * Closed set of four stateless phases, each a singleton object.
 */
package app.model

sealed class Phase {
    object Start : Phase()
    object Pause : Phase()
    object Stop : Phase()
    object Finish : Phase()
}
