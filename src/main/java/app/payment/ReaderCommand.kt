/*
 * Describes a named reader command made of byte chunks, a card input mode and options. The
 * factory's create always builds a SelectedAidInfo.
 */
package app.payment

import app.network2.CommandOptions

abstract class ReaderCommand {
    abstract val name: String
    abstract val chunks: List<ByteArray>
    abstract val config: CardInputMode
    abstract val options: CommandOptions

    abstract fun withName(name: String): ReaderCommand

    companion object FACTORY {
        fun create(
            name: String,
            chunks: List<ByteArray>,
            config: CardInputMode,
            options: CommandOptions,
        ): ReaderCommand = SelectedAidInfo(name, chunks, config, options)
    }
}
