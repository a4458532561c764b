package app.reader.session

import app.auth3.Account
import app.backend.RequestBuilder
import app.core.StateHolder
import app.core.UserAgentInfo
import app.network2.CommandOptions
import app.network2.NetworkMonitor
import app.platform.Logger2
import app.platform.Platform
import app.scheduler.Scheduler
import app.state2.StateFlow
import app.state2.StateListener
import app.statemachine.ReaderState.BaseState.ConfigurationBatch
import app.statemachine.ReaderState.BaseState.ConfigurationCommunicationFinished
import app.statemachine.ReaderState.BaseState.ConfigurationResult
import app.statemachine.ReaderState.BaseState.ConfigurationStarted
import app.statemachine.ReaderState.BaseState.NotConfigured
import app.storage2.ConfigTable
import app.update.ConfigurationResult as StoredConfiguration
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.PaymentRequestFactory
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import parsing.ResponseParser
import java.io.IOException
import java.util.UUID

/**
 * Configures each connected reader: keeps one session per reader tag, which answers the reader's
 * configuration states. A reader that is not configured starts a configuration; the one stored in
 * the config table for the signed-in account is used while it is valid, otherwise the reader's
 * configuration ("datecs/config") is fetched from the payment backend, its commands run on the
 * reader, its answers sent back, and the finished configuration stored.
 */
class ReaderSessionManager(
    private val configTable: ConfigTable,
    private val networkMonitor: NetworkMonitor,
    private val userAgentInfo: UserAgentInfo,
    private val platform: Platform,
    private val stateHolder: StateHolder,
    private val profile: StateFlow<Account?>,
    private val requestFactory: PaymentRequestFactory,
    private val scheduler: Scheduler,
) : ReaderListener {

    private val sessions = mutableMapOf<String, ReaderSession>()

    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        if (stateMachine == null) return
        val session = synchronized(this) {
            if (sessions.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderSession(tag, stateMachine).also { sessions[tag] = it }
        }
        stateMachine.state.addListener(session, scheduler)
    }

    override fun onError(tag: String) {
        synchronized(this) {
            sessions.remove(tag)
        }?.let { it.reader.state.removeListener(it) }
    }

    /**
     * The configuration run of one reader; it is the request the run is started with.
     */
    inner class ReaderSession(private val tag: String, val reader: StateMachine) :
        StateListener<ScreenState>, ConfigurationRequest {

        private val logger = Logger2.LogTags.configurator.withTag(tag)

        override fun onChanged(value: ScreenState) {
            when (value) {
                is NotConfigured -> reader.accept(ReaderConfigurationEvent.Start(UUID.randomUUID().toString(), this))
                is ConfigurationStarted -> onStarted(value.config)
                // The batch's commands go to the reader one at a time; once each is answered, the answers go back.
                is ConfigurationBatch -> if (value.payloads.size < value.commands.size) {
                    reader.accept(ReaderConfigurationEvent.BatchCommand(value.commands[value.payloads.size].builder))
                } else {
                    reader.accept(ReaderConfigurationEvent.BatchResult(value.payloads, value.context))
                }
                is ConfigurationResult -> request(value.config, value.context, value.payloads)
                is ConfigurationCommunicationFinished -> onFinished(value)
                else -> Unit
            }
        }

        /**
         * A stored configuration that is still valid for the reader's software ends the run;
         * otherwise the backend is asked for it.
         */
        private fun onStarted(device: Device) {
            val account = profile.value
            val stored = account?.let { configTable.load(tag, it.userInfo.userId, it.userInfoHash, API_LEVEL) }
            if (stored != null && stored.isValid(platform.clock.wallClockMillis(), device.connection)) {
                reader.accept(ReaderConfigurationEvent.Done(stored))
            } else {
                request(device, null, emptyList())
            }
        }

        private fun onFinished(state: ConfigurationCommunicationFinished) {
            val result = StoredConfiguration(
                state.snapshots,
                platform.clock.wallClockMillis(),
                state.config.connection.softwareVersionName,
                state.config.connection.firmwareVersion,
                state.softwareUpdate
            )
            profile.value?.let { configTable.save(tag, it.userInfo.userId, it.userInfoHash, API_LEVEL, result) }
            reader.accept(ReaderConfigurationEvent.Done(result))
        }

        /**
         * Sends the reader's answers (none on the first request) in the conversation and hands the
         * backend's answer to the reader: more commands as a batch, else the finished
         * configuration.
         */
        private fun request(device: Device, context: String?, payloads: List<ByteArray>) {
            val id = context ?: tag
            if (profile.value == null || networkMonitor.state.value !is NetworkMonitor.ConnectionState.ConnectedState) {
                reader.accept(ReaderConfigurationEvent.Failed(ErrorInfo.EmptyContext, id))
                return
            }
            var builder = RequestBuilder.factory.create(userAgentInfo, platform.deviceInfo, stateHolder.config)
                .withReaderSerialNumber(device.serialNumber)
            if (context != null) {
                builder = builder.withConversationContext(context)
                    .withResponsePayloads(payloads)
                    .withProtocolState("RESPONSE_FROM_READER")
            }
            networkMonitor.connectCardPayment().send(device.model.path, builder.toJson(), object : CommandOptions.Callback {
                override fun onResponse(response: CommandOptions.Response) {
                    val answer = try {
                        val parsed = response.body?.let { ResponseParser.create().parse(it) }
                        if (parsed == null || parsed.status != 200 || !parsed.isValid) null
                        else parsed.read(ReaderConfigurationParser())
                    } catch (e: IOException) {
                        logger.debug("Reader configuration answer unreadable", e)
                        null
                    }
                    scheduler.post { onAnswer(answer, id, context == null) }
                }

                override fun onFailure(e: IOException) {
                    logger.debug("Reader configuration request failed", e)
                    scheduler.post { onAnswer(null, id, context == null) }
                }
            })
        }

        private fun onAnswer(answer: FeedbackViewModel?, id: String, first: Boolean) {
            val event = when {
                answer == null -> ReaderConfigurationEvent.Failed(ErrorInfo.EmptyContext, id)
                answer.commands.isNotEmpty() && (first || answer.protocolState == "ISSUE_READER_COMMAND") ->
                    ReaderConfigurationEvent.Batch(answer.commands, answer.conversationContext ?: id)
                first -> ReaderConfigurationEvent.Failed(ErrorInfo.EmptyContext, id)
                else -> ReaderConfigurationEvent.Finish(answer.blocks, answer.softwareUpdate, answer.pinByPassSupported)
            }
            reader.accept(event)
        }
    }

    private companion object {
        /** The backend API level a stored configuration was fetched under. */
        const val API_LEVEL = 1
    }
}
