/*
 * Closed set of six stateless modes, each a singleton object.
 */
package app.model

sealed class Mode {
    object Idle : Mode()
    object Read : Mode()
    object Write : Mode()
    object Sync : Mode()
    object Delete : Mode()
    object Reset : Mode()
}
