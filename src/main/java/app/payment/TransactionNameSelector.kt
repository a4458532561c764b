/*
 * Selects a reader configuration's name to serve as the transaction name.
 */
package app.payment

object TransactionNameSelector : (ReaderConfig) -> String {
    override fun invoke(config: ReaderConfig): String = config.name
}
