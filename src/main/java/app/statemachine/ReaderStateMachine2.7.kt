package app.statemachine

import app.bluetooth.Dispatcher
import app.reader.ErrorCode
import emv.Frame
import emv.FrameBuilder
import emv.buildCommand
import emv.encodeText
import emv.toFrame
import app.state2.StateListener
import app.platform.Logger2
import card.reader.ScreenState
import app.scheduler.Scheduler

/**
 * Turns reader state transitions into store actions. Store state changes reach commandQueue
 * between the AttachedToTransport and Stopped transitions.
 */
class ReaderStateMachine2(
    private val cardRepository: Dispatcher,
    private val sessionId: String,
    private val clock: Scheduler,
    private val effects: Store,
    private val logger: Logger2,
    private val context: ReaderContextProvider,
    private val commandQueue: StateListener<Store.State>,
) : ReaderState {

    /**
     * Carries the state and the action in its message so a failure shows both.
     */
    class UnsupportedActionError(state: ScreenState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Carries the state and the received frame in its message.
     */
    class UnexpectedCommandError(state: ScreenState, command: Frame) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * Runs side effects for a transition, chosen by the target state and often by the previous
     * one. Disallowed transitions throw AssertionError before anything is sent, and target states
     * without a branch do nothing.
     */
    fun onTransition(from: ScreenState, to: ScreenState) {
        when (to) {
            ReaderState.BaseState.AttachedToTransport -> {
                // Coming straight from EmptyState is rejected before the listener is registered,
                // so a failed transition leaves no listener behind.
                if (from is ScreenState.EmptyState) {
                    throw AssertionError("The state transition is not allowed")
                }
                // Follow the store's state from now on.
                effects.state.addListener(commandQueue, clock)
            }
            is ReaderState.BaseState.UpdateReconnecting,
            is ReaderState.BaseState.Connecting -> {
                // Connecting and UpdateReconnecting may only be entered from DeepSleep,
                // AttachedToTransport or UpdateApplying. Any other origin throws before Start is
                // sent.
                if (from !is ReaderState.BaseState.DeepSleep &&
                    from !is ReaderState.BaseState.AttachedToTransport &&
                    from !is ReaderState.BaseState.UpdateApplying
                ) {
                    throw AssertionError("The state transition is not allowed")
                }
                effects.send(Store.Action.Start(sessionId, cardRepository))
            }
            is ReaderState.BaseState.Unknown -> {
                // Unknown reached from VerifyKey validates the entry carried by the previous
                // state. From any other state, entering Unknown has no effect.
                if (from is ReaderState.BaseState.VerifyKey) {
                    effects.send(Store.Action.Validate(from.entry))
                }
            }
            is ReaderState.BaseState.VerifyKey -> {
                // The entry's value is read at the moment of the transition. Later changes to the
                // entry are not included in the sent command.
                val command = PaymentEntry(to.entry.currentValue())
                effects.send(Store.Action.Send(command = command.buildCommand(context.readerContext())))
            }
            is ReaderState.BaseState.ConfigurationStarting -> {
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 1281)
                            .setPayloadDefaults(to.message.encodeText(style = 3))
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.ShowingStatusMessage -> {
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 1281)
                            .setPayloadDefaults(to.message.encodeText(style = 3))
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.TransactionCanceled -> {
                // Notify is sent on every entry, including re-entry from the same state.
                effects.send(Store.Action.Notify(to.payload))
            }
            is ReaderState.BaseState.FetchingBatteryStats -> {
                // The battery stats request is built from ErrorCode with the current reader
                // context.
                effects.send(Store.Action.Send(command = ErrorCode.buildCommand(context.readerContext())))
            }
            is ReaderState.BaseState.FetchingCardPresenceStats -> {
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 258)
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.SwitchingToReady -> {
                // Re-entering SwitchingToReady from itself sends nothing, so the message frame
                // goes out once per stay in the state. The same `from !is` guard works this way in
                // the other branches that have it.
                if (from !is ReaderState.BaseState.SwitchingToReady) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1281)
                                .setPayloadDefaults(to.message.encodeText(style = 3))
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.SwitchingToWaitingForAmount -> {
                if (from !is ReaderState.BaseState.SwitchingToWaitingForAmount) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1281)
                                .setPayloadDefaults(to.message.encodeText(style = 3))
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.TransactionInitializing -> {
                if (from !is ReaderState.BaseState.TransactionInitializing) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 258)
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.WaitingForGratuity -> {
                if (from !is ReaderState.BaseState.WaitingForGratuity) {
                    // A null command is rejected only on first entry. The frame is sent as
                    // non-interruptible, unlike the other sends here, which use the default.
                    val command = to.command
                        ?: throw AssertionError("In app tipping not implemented for reader")
                    effects.send(Store.Action.Send(command = command, interruptible = false))
                }
            }
            is ReaderState.BaseState.CancelingGratuity -> {
                if (from !is ReaderState.BaseState.CancelingGratuity) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1030)
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.ShowingGratuityErrorMessage -> {
                if (from !is ReaderState.BaseState.ShowingGratuityErrorMessage) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1281)
                                .setPayloadDefaults(to.message.encodeText(style = 3))
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.ShowingGratuityMessage -> {
                if (from !is ReaderState.BaseState.ShowingGratuityMessage) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1281)
                                .setPayloadDefaults(to.message.encodeText(style = 3))
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.SendingCommand -> {
                if (from !is ReaderState.BaseState.SendingCommand) {
                    effects.send(Store.Action.Send(command = to.command))
                }
            }
            is ReaderState.BaseState.SendingRequest -> {
                if (from !is ReaderState.BaseState.SendingRequest) {
                    // The request is turned into a frame using the reader context current at this
                    // transition.
                    effects.send(Store.Action.Send(command = to.request.toFrame(context.readerContext())))
                }
            }
            is ReaderState.BaseState.PreparingReader,
            is ReaderState.BaseState.RestartingReader -> {
                // PreparingReader and RestartingReader send the same frame. The guard checks only
                // PreparingReader, so the frame is skipped only when the previous state was
                // PreparingReader.
                if (from !is ReaderState.BaseState.PreparingReader) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1027)
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.ShowingPaymentCanceledMessage -> {
                // This branch has no self-transition guard, so every transition into this state
                // sends the frame again, even from the same state. ShowingThankYouMessage,
                // ShowingRemoveCardMessage, ShowingResultMessage, ShowingStatusMessage and
                // ConfigurationStarting behave the same way.
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 1281)
                            .setPayloadDefaults(to.message.encodeText(style = 3))
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.WaitingForCard -> {
                if (from !is ReaderState.BaseState.WaitingForCard) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 258)
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.RequestingEntry -> {
                if (from !is ReaderState.BaseState.RequestingEntry) {
                    effects.send(Store.Action.Send(command = to.request.buildCommand(context.readerContext())))
                }
            }
            is ReaderState.BaseState.ShowingThankYouMessage -> {
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 1281)
                            .setPayloadDefaults(to.message.encodeText(style = 3))
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.ShowingRemoveCardMessage -> {
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 1281)
                            .setPayloadDefaults(to.message.encodeText(style = 3))
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.ShowingResultMessage -> {
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 1281)
                            .setPayloadDefaults(to.message.encodeText(style = 3))
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.FlushingResponses -> {
                // Hand every command collected in the previous state back as a response.
                if (from is ReaderState.BaseState.QueueingResponses) {
                    // Collected commands are replayed in list order, each as a response with a
                    // null first argument. An empty list dispatches nothing.
                    from.commands
                        .map { Action.Response(null, it) }
                        .forEach { dispatchAction(it) }
                } else if (from is ReaderState.BaseState.BufferingResponses) {
                    from.commands
                        .map { Action.Response(null, it) }
                        .forEach { dispatchAction(it) }
                }
            }
            is ReaderState.BaseState.AwaitingResponse -> {
                if (from !is ReaderState.BaseState.AwaitingResponse) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1027)
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.ResponseReceived -> {
                // A response is dispatched only when leaving AwaitingResponse with a non-null
                // command. Arriving from any other state, or with a null command, produces no
                // response.
                if (from is ReaderState.BaseState.AwaitingResponse) {
                    val command = from.command
                    if (command != null) {
                        dispatchAction(Action.Response(null, command))
                    }
                }
            }
            is ReaderState.BaseState.ShowingInfoMessage -> {
                if (from !is ReaderState.BaseState.ShowingInfoMessage) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1281)
                                .setPayloadDefaults(to.message.encodeText(style = 3))
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.SendingFirstRequest -> {
                if (from !is ReaderState.BaseState.SendingFirstRequest) {
                    val command = to.request.toFrame(context.readerContext())
                    effects.send(Store.Action.Send(command = command))
                }
            }
            is ReaderState.BaseState.SendingNextRequest -> {
                if (from !is ReaderState.BaseState.SendingNextRequest) {
                    val command = to.request.toFrame(context.readerContext())
                    effects.send(Store.Action.Send(command = command))
                }
            }
            is ReaderState.BaseState.Disconnecting -> {
                // The transport disconnect is dispatched once, on first entry. A Disconnecting to
                // Disconnecting transition does not dispatch it again.
                if (from !is ReaderState.BaseState.Disconnecting) {
                    dispatchAction(Action.DisconnectTransport)
                }
            }
            is ReaderState.BaseState.ClosingTransport -> {
                // Same one-time disconnect as Disconnecting, keyed to ClosingTransport.
                if (from !is ReaderState.BaseState.ClosingTransport) {
                    dispatchAction(Action.DisconnectTransport)
                }
            }
            is ScreenState.Stopping -> {
                // Stop is sent on every entry into Stopping. The listener stays registered until
                // Stopped.
                effects.send(Store.Action.Stop)
            }
            is ScreenState.Stopped -> {
                // Stopping the machine removes the listener registered on entering
                // AttachedToTransport, so store updates stop reaching commandQueue.
                effects.state.removeListener(commandQueue)
            }
            else -> Unit
        }
    }
}
