/*
 * Stage variants: four singletons, plus Error carrying a message string.
 */
package app.model

sealed class Stage {
    object Idle : Stage()
    object Loading : Stage()
    object Cancelled : Stage()
    object Done : Stage()
    class Error(val message: String) : Stage()
}
