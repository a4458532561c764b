/*
 * Treats a reader configuration as finished exactly when it is enabled.
 */
package app.payment

object FinishedFilter : (ReaderConfig) -> Boolean {
    fun isFinished(config: ReaderConfig): Boolean = config.isEnabled
    override fun invoke(config: ReaderConfig): Boolean = isFinished(config)
}
