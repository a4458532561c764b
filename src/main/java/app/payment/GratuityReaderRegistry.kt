/*
 * Watches each card reader's state machine and drives its tip step. The registry creates one
 * manager per reader tag when a reader reports a version and a state machine, and drops it on
 * error. Each manager reacts to screen states by sending gratuity commands back into that same
 * state machine: it asks the app or the reader for a tip, checks the entered amount through the
 * routing policy, or fails with a specific payment error. Reader requests that report a status are
 * retried after a delay under a per-reader scheduler tag, which a decline or unsubscribing
 * cancels.
 */
package app.payment

import app.payment.DeviceInfo.KeyedDeviceInfo
import app.payment.DeviceInfo.StandardDeviceInfo
import app.payment.Setting.BoolSetting
import app.payment.Setting.LongSetting
import app.payment.Setting.Unset
import app.scheduler.Scheduler
import app.state2.StateListener
import app.update.ConfigurationResult
import card.reader.ByteEncoder
import card.reader.Device
import card.reader.DatecsVersion
import card.reader.PaymentRequestFactory
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import java.util.concurrent.TimeUnit

class GratuityReaderRegistry(
    private val gratuityCalculator: RoutingPolicy,
    private val resources: PaymentRequestFactory,
    private val scheduler: Scheduler
) : ReaderListener {
    /**
     * Guarded by this registry's monitor and keyed by reader tag, holding at most one manager per
     * tag.
     */
    private val managers = mutableMapOf<String, GratuityManager>()

    override fun onEvent(tag: String, version: DatecsVersion?, store: StateMachine?) {
        // A reader that reports without a version or a state machine gets no manager.
        if (version == null || store == null) return
        synchronized(this) {
            // Registering the same tag twice without an onError in between fails hard rather than
            // replacing the live manager.
            if (managers.contains(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            val tracer = GratuityManager(
                tag = tag,
                store = store,
                gratuityCalculator = gratuityCalculator,
                scheduler = scheduler,
                resources = resources
            ).also {
                managers[tag] = it
            }

            // Only the map update is locked; subscribing happens after the lock is released, on
            // the manager the block returns.
            tracer
        }.subscribe()
    }

    override fun onError(tag: String) {
        synchronized(this) {
            // An unknown tag yields null, so a repeated or stray error does nothing; unsubscribing
            // also runs outside the lock.
            managers.remove(tag)
        }?.unsubscribe()
    }

    class GratuityManager(
        tag: String,
        private val store: StateMachine,
        private val gratuityCalculator: RoutingPolicy,
        private val scheduler: Scheduler,
        private val resources: PaymentRequestFactory
    ) {
        /**
         * Built from the reader tag so that cancel and postDelayed address only this reader's
         * pending retry.
         */
        private val managerTag = "GRATUITY_MANAGER_${tag}"
        /**
         * States not listed are ignored, and a decline only drops any pending retry.
         */
        private val observer: StateListener<ScreenState> = StateListener { state ->
            when (state) {
                is TransactionEvent2.Started -> handleStarted(state)
                is Settlement -> handleFailed(state)
                is PaymentStatus -> scheduleRetry(state)
                is PaymentEvent -> handleCompleted(state)
                is TransactionEvent2.Declined -> cancelScheduled()
                else -> {
                    // Do nothing, not handling gratuity
                }
            }
        }

        private fun handleCompleted(event: PaymentEvent) {
            val transaction = event.transaction
            val type = transaction.readerMode
            // Only an enabled BoolSetting reports the tip as cancelled by the reader; a disabled
            // one or any other setting kind reports a user cancel.
            val error = when {
                type !is BoolSetting -> PaymentError.CanceledByUserError(resources)
                type.enabled -> PaymentError.GratuityCanceledByReaderError(resources)
                else -> PaymentError.CanceledByUserError(resources)
            }
            store.accept(GratuityCommand.CancelGratuity(transaction.id, error))
        }

        private fun handleFailed(settlement: Settlement) {
            // Timeout and general error fail the tip step with distinct errors, a cancel depends
            // on which amount was being entered, and any other outcome is treated as an entered
            // amount to check.
            if (settlement.outcome == Outcome.Timeout) {
                store.accept(GratuityCommand.Failed(settlement.transaction.id, PaymentError.GratuityTimeoutError(resources)))
            } else if (settlement.outcome == Outcome.GeneralError) {
                store.accept(GratuityCommand.Failed(settlement.transaction.id, PaymentError.GratuityFailedError(resources)))
            }  else if (settlement.outcome == Outcome.Canceled) {
                when (settlement.amountType) {
                    // Cancelling on the total screen keeps the transaction amount and records a
                    // zero tip instead of failing.
                    AmountType.Total -> store.accept(GratuityCommand.SetGratuityValue(settlement.transaction.withAmount(settlement.transaction.amount, LongSetting(0L))))
                    AmountType.Extra -> store.accept(GratuityCommand.Failed(settlement.transaction.id, PaymentError.GratuityCanceledByReaderError(resources)))
                    else -> {
                        //no-op
                    }
                }
            } else {
                // The routing policy judges the entered amount against the transaction, and
                // buildAction turns its verdict into a command.
                val action = gratuityCalculator.route(settlement.transaction, settlement.amount)
                val type = settlement.transaction.readerConfig.gratuity?.type
                store.accept(buildAction(action, type))
            }
        }

        private fun scheduleRetry(status: PaymentStatus) {
            // Cancelling first keeps at most one retry pending per reader, so repeated statuses
            // push the retry back instead of stacking it.
            scheduler.cancel(managerTag)
            // After three seconds the whole reader request runs again, including the version and
            // snapshot checks.
            scheduler.postDelayed(managerTag, 3L, TimeUnit.SECONDS, {
                requestGratuity(status.config, status.session, status.transaction)
            })
        }

        private fun handleStarted(event: TransactionEvent2.Started) {
            val setting = event.transaction.readerMode
            // A reader mode that is not a BoolSetting means no tip is asked for, and the
            // transaction passes on unchanged.
            if (setting !is BoolSetting) {
                store.accept(GratuityCommand.SetGratuityValue(event.transaction))
                return
            }

            val gratuityConfig = event.transaction.readerConfig.gratuity
            // An enabled mode with a tip config asks in the app; an enabled mode without one, or a
            // disabled mode, goes to the reader if its firmware sets flag4, otherwise the tip step
            // is skipped.
            if (setting.enabled && gratuityConfig != null) {
                val value = gratuityConfig
                store.accept(
                    GratuityCommand.RequestInAppGratuity(
                        event.transaction,
                        value.type,
                        value.percent,
                        value.included
                    )
                )
            } else if (event.config.firmwareVersion.flag4) {
                requestGratuity(event.config, event.session, event.transaction)
            } else {
                store.accept(GratuityCommand.SetGratuityValue(event.transaction))
            }
        }

        private fun requestGratuity(device: Device, configuration: ConfigurationResult, transaction: TransactionConfig) {
            val gratuity = transaction.readerConfig.gratuity
            if (gratuity == null) {
                // With no tip config the amount is kept and the tip is marked Unset rather than
                // zero.
                store.accept(GratuityCommand.SetGratuityValue(transaction.withAmount(transaction.amount, Unset)))
                return
            }
            // The label is a dotted minimum version; for example "2.1.0" parses to 20100, and a
            // reader whose software code is below that fails the request.
            if (device.connection.softwareVersionCode < parseVersion(gratuity.label)) {
                store.accept(GratuityCommand.Failed(transaction.id, PaymentError.OutdatedSoftwareError(resources)))
                return
            }

            // The reader request is built from the first entry of the CAPTURE_GRATUITY snapshot;
            // an absent or empty snapshot fails with a missing-command error.
            val snapshot = configuration.snapshots["CAPTURE_GRATUITY"]
            if (snapshot != null && snapshot.entries.isNotEmpty()) {

                val record = snapshot.entries[0]
                // The fields are added on the entry's own builder object, and that same object is
                // carried by the command.
                val builder = record.builder.apply {
                    addField("TIMEOUT", ByteEncoder.COMPANION.create(180))
                    addField("AMOUNT", ByteEncoder.COMPANION.create(transaction.amount))
                }
                store.accept(
                    GratuityCommand.RequestGratuity(
                        transaction,
                        gratuity.type,
                        gratuity.percent,
                        gratuity.included,
                        builder
                    )
                )
            } else {
                store.accept(GratuityCommand.Failed(transaction.id, PaymentError.NoCaptureGratuityCommandError(resources)))
            }
        }

        private fun buildAction(
            action: RoutingPolicy.RouteDecision,
            amountType: AmountType?
        ): GratuityCommand {
            // Skipped, NoLimit and Valid all accept the transaction the policy returned; any
            // unlisted verdict fails the tip step.
            return when (action) {
                is RoutingPolicy.RouteDecision.Skipped -> GratuityCommand.SetGratuityValue(action.transaction)
                is RoutingPolicy.RouteDecision.NoLimit -> GratuityCommand.SetGratuityValue(action.transaction)
                is RoutingPolicy.RouteDecision.Valid -> GratuityCommand.SetGratuityValue(action.transaction)
                is RoutingPolicy.RouteDecision.TooHigh, is RoutingPolicy.RouteDecision.TooLow -> {
                    // Both limit breaches share one message and differ in the device info: TooHigh
                    // takes its id from ADDITION_ID, TooLow from the standard SUBTRACTION_ID key.
                    val errorMessage = resources.getString(PaymentRequestFactory.ResourceCategory.Account, Resources.AMOUNT_TEXT)
                    // The total with the tip is carried as the timeout field of the error info.
                    val extraInfo = when (action) {
                        is RoutingPolicy.RouteDecision.TooHigh -> KeyedDeviceInfo(
                            resources = resources,
                            key = Resources.ADDITION_ID,
                            timeout = action.amount,
                            )
                        else -> StandardDeviceInfo(
                            resources = resources,
                            timeout = (action as RoutingPolicy.RouteDecision.TooLow).amount,
                        )
                    }

                    GratuityCommand.ShowErrorMessage(action.target.id, errorMessage, extraInfo)
                }
                else -> GratuityCommand.Failed(
                    action.target.id,
                    PaymentError.GratuityFailedError(resources)
                )
            }
        }

        // "1.2.3" -> 10203
        private fun parseVersion(s: String) = s.split(".").map(String::toInt).fold(0, { key, value ->
            key * 100 + value
        })

        private fun cancelScheduled() {
            scheduler.cancel(managerTag)
        }

        fun subscribe() = store.state.addListener(observer, scheduler)

        /**
         * Removing the listener also cancels any pending retry, so no request fires for a reader
         * that has gone.
         */
        fun unsubscribe() = store.state.removeListener(observer).also { cancelScheduled() }
    }
}
