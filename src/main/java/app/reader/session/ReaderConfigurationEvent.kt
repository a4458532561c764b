/*
 * Defines the commands used in reader configuration. Batch carries records and BatchResult carries
 * raw byte results, each with an id, as do Start and Failed. Done holds a ConfigurationResult, and
 * Finish holds named snapshot blocks together with software-update and PIN-bypass status. toString
 * returns a fixed label, and only Failed adds its error text.
 */
package app.reader.session

import app.update.ConfigurationResult
import app.update.PinByPassSupported
import app.update.ReaderSoftwareUpdate
import card.reader.Command
import card.reader.Record
import card.reader.Snapshot

sealed class ReaderConfigurationEvent : Command {
    class Batch(val commands: List<Record>, val id: String) : ReaderConfigurationEvent() {
        override fun toString(): String = "Configuration.Batch"
    }

    class BatchCommand(val command: Record.RecordBuilder) : ReaderConfigurationEvent() {
        override fun toString(): String = "Configuration.BatchCommand"
    }

    class BatchResult(val results: List<ByteArray>, val id: String) : ReaderConfigurationEvent() {
        override fun toString(): String = "Configuration.BatchResult"
    }

    class Done(val result: ConfigurationResult) : ReaderConfigurationEvent() {
        override fun toString(): String = "Configuration.Done"
    }

    class Failed(val error: ErrorInfo, val id: String) : ReaderConfigurationEvent() {
        override fun toString(): String = "Configuration.Failed[$error]"
    }

    /**
     * NotConfigured implements Command directly rather than extending ReaderConfigurationEvent, so
     * a when over ReaderConfigurationEvent never matches it.
     */
    object NotConfigured : Command {
        override fun toString(): String = "Configuration.NotConfigured"
    }

    /**
     * The blocks map is keyed by block name, matching the named blocks produced by
     * ReaderConfigurationParser.
     */
    class Finish(
        val blocks: Map<String, Snapshot>,
        val state: ReaderSoftwareUpdate,
        val status: PinByPassSupported
    ) : ReaderConfigurationEvent() {
        override fun toString(): String = "Configuration.Finish"
    }

    class Start(val id: String, val config: ConfigurationRequest) : ReaderConfigurationEvent() {
        override fun toString(): String = "Configuration.Start"
    }
}
